/*
 * Drives MECanvas drawing with synthetic touches on a 1000 x 1000 board laid out 1:1. The main
 * looper is paused and native graphics are on, so stroke pixels can be read back. Strokes go into
 * a BrushMaterial found on the current draw board, and each stroke is recorded in its strokes
 * list. Undo rebuilds that layer from the remaining strokes, or removes it. Other tests cover a
 * second finger during a stroke, cropping when drawing mode ends, and adding a sticker above an
 * existing layer.
 */
package com.talrovan.magiceraser.views.mecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/** Drawing on the canvas (1000 x 1000 board shown 1:1): brush and eraser strokes, undo; board edits of the controller. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MECanvasDrawingTest {
    private MECanvas canvas;
    /**
     * Clock for the synthetic events; touch moves it forward 20 ms per event.
     */
    private long time;

    @Before
    public void setUp() {
        canvas = new MECanvas(RuntimeEnvironment.getApplication());
        canvas.setDrawBoard(new DrawBoard(1000, 1000));
        canvas.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 1000, 1000);
        time = SystemClock.uptimeMillis();
    }

    private void touch(int action, float x, float y) {
        time += 20;
        canvas.onTouchEvent(MotionEvent.obtain(time - 200, time, action, x, y, 0));
    }

    private void stroke(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        // The looper is paused, so tasks posted during the stroke run only here, and only those
        // due within the next 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * The first BrushMaterial on the board, or null when none is left.
     */
    private BrushMaterial brushLayer() {
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) {
            if (m instanceof BrushMaterial) return (BrushMaterial) m;
        }
        return null;
    }

    @Test
    public void brushAndEraserStrokesAreDrawnRecordedAndUndone() {
        canvas.setDrawingMode(true);
        canvas.setBrushColor(Color.RED);
        canvas.setBrushWidth(20f);
        stroke(200, 500, 500, 500, 800, 500, 800, 500, 800, 500);
        BrushMaterial layer = brushLayer();
        assertNotNull(layer);
        assertEquals(1, layer.strokes.size());
        // (300, 500) lies on the 20 px red line. (300, 560) is 60 px below it, well outside the
        // line's 10 px half-width.
        assertEquals(Color.RED, layer.getBitmap().getPixel(300, 500));
        assertEquals(0, Color.alpha(layer.getBitmap().getPixel(300, 560)));

        canvas.setBrushTool(MECanvas.BrushKind.ERASER);
        canvas.setBrushWidth(60f);
        // A 60 px eraser line down x 300, from y 300 to 700, crosses the red line at (300, 500).
        stroke(300, 300, 300, 500, 300, 700, 300, 700, 300, 700);
        layer = brushLayer();
        assertEquals(2, layer.strokes.size());
        assertEquals(BrushMaterial.BrushTool.ERASER, layer.strokes.get(1).tool);
        // The crossing pixel is left fully transparent.
        assertEquals(0, Color.alpha(layer.getBitmap().getPixel(300, 500)));

        assertTrue(canvas.undo()); // the eraser stroke: the layer is drawn again from its one stroke
        layer = brushLayer();
        assertEquals(1, layer.strokes.size());
        assertEquals(Color.RED, layer.getBitmap().getPixel(300, 500));

        assertTrue(canvas.undo()); // the first stroke: no drawing layer is left
        assertNull(brushLayer());
        assertFalse(canvas.undo());
    }

    @Test
    public void pinchWhileDrawingDropsTheStrokeWithoutAnUndoStep() {
        canvas.setDrawingMode(true);
        touch(MotionEvent.ACTION_DOWN, 200, 500);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200; coords[0].y = 500; coords[1].x = 400; coords[1].y = 500;
        time += 20;
        // The stroke has already begun at (200, 500). A second pointer joins at (400, 500), with
        // pointer index 1 packed into the action's index bits.
        canvas.onTouchEvent(MotionEvent.obtain(time, time,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only the second finger moves, spreading the pointers from 200 to 500 px apart before the
        // first finger lifts.
        coords[1].x = 700;
        time += 20;
        canvas.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, 200, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(brushLayer());
        assertFalse(canvas.canUndo());
    }

    @Test
    public void leavingDrawingModeCropsTheLayerToWhatWasDrawn() {
        canvas.setDrawingMode(true);
        canvas.setBrushWidth(20f);
        stroke(200, 500, 500, 500, 800, 500, 800, 500, 800, 500);
        // Ending drawing mode turns the layer into an ordinary one sized to the stroke. The line
        // spans 600 px plus its 20 px width, so the width stays below 700 and the height below 60.
        canvas.setDrawingMode(false);
        BrushMaterial layer = brushLayer();
        assertFalse(layer.isDrawingLayer);
        assertTrue(layer.getVisibleParams().width < 700 && layer.getVisibleParams().height < 60);
        assertTrue(layer.getVisibleParams().x < 0f); // the drawn part lies left of the board's centre
    }

    @Test
    public void stickerIsAddedOnTopSelectedAndUndoable() throws Exception {
        ImageMaterial photo = new ImageMaterial(new BitmapSource(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // Index 3 lets the test see that the sticker is placed one above the highest existing
        // layer.
        photo.layerIndex = 3;
        canvas.getCurrentDrawBoard().addItem(photo);
        canvas.addSticker(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), "https://cdn.example/s.png");
        // Polls in 10 ms steps, for up to 20 s, until the board holds a second material; the main
        // looper is not idled while waiting.
        for (int i = 0; i < 2000 && canvas.getCurrentDrawBoard().getMaterials().size() < 2; i++) Thread.sleep(10);
        ImageMaterial sticker = (ImageMaterial) canvas.getCurrentDrawBoard().getMaterials().get(1);
        assertEquals(4, sticker.layerIndex);
        assertEquals(2f, sticker.getVisibleParams().scaleX, 0.001f); // a quarter of the board, at most twice the size
        assertEquals(sticker, canvas.getSelectedMaterial());
        // Undo removes only the sticker, leaving the photo on the board.
        assertTrue(canvas.undo());
        assertEquals(1, canvas.getCurrentDrawBoard().getMaterials().size());
    }
}
