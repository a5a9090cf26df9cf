/*
 * Tests MECanvas's layer gestures on a board with two 200 x 200 red layers: left at x 0 and right
 * at x 300. Positions are offsets from the board's centre, so screen (500, 500) hits left and
 * (800, 500) hits right. Synthetic multi-pointer events go straight to onTouchEvent. The tests
 * then read the selected material, the layers' VisibleParams, the guide child view, the manage
 * button and the canvas's undo history.
 */
package com.talrovan.magiceraser.views.mecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The layer editor's gestures on a 1000 x 1000 board shown 1:1: select, move with snapping, pinch, delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MECanvasTest {
    private MECanvas canvas;
    private DrawBoard board;
    private ImageMaterial left;
    private ImageMaterial right;
    /**
     * Event clock; every touch moves it forward 20 ms.
     */
    private long time;

    @Before
    public void setUp() {
        canvas = new MECanvas(RuntimeEnvironment.getApplication());
        board = new DrawBoard(1000, 1000);
        left = layer("left", 0f, 1);
        right = layer("right", 300f, 2);
        board.addItem(left);
        board.addItem(right);
        canvas.setDrawBoard(board);
        canvas.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 1000, 1000);
        time = SystemClock.uptimeMillis();
    }

    /**
     * The 20 x 20 bitmap is given a 200 x 200 display size, and only x is set as a position.
     */
    private static ImageMaterial layer(String id, float x, int index) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ImageMaterial m = new ImageMaterial(new BitmapSource(bitmap));
        m.setId(id);
        m.getVisibleParams().x = x;
        m.getVisibleParams().width = 200;
        m.getVisibleParams().height = 200;
        m.layerIndex = index;
        return m;
    }

    /**
     * Takes x, y pairs, one per pointer, with ids 0, 1, … in argument order. The action is passed
     * unchanged, so a caller sending POINTER_DOWN packs the pointer index itself.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        canvas.onTouchEvent(MotionEvent.obtain(time - 200, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Runs main-looper tasks due within 400 ms, which is needed because the looper is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private View guideView() {
        // Child 1 serves as the snapping guide: it is visible while a snap holds and gone once the
        // finger lifts.
        return canvas.getChildAt(1);
    }

    @Test
    public void tapSelectsLayerAndDragSnapsItToTheOtherLayersCentre() {
        tap(500, 500);
        assertSame(left, canvas.getSelectedMaterial());

        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 650, 500);
        touch(MotionEvent.ACTION_MOVE, 798, 501);
        // 298 units right and 1 down: within the snap range of the right layer's centre line and the board's middle
        assertEquals(300f, left.getVisibleParams().x, 0.01f);
        assertEquals(0f, left.getVisibleParams().y, 0.01f);
        assertEquals(View.VISIBLE, guideView().getVisibility());
        touch(MotionEvent.ACTION_UP, 798, 501);
        assertEquals(View.GONE, guideView().getVisibility());

        // The drag recorded one undo step, which holds the board as it was before the drag, with
        // left (the first material) back at x 0.
        DrawBoard before = canvas.history.undo();
        assertNotNull(before);
        assertEquals(0f, before.getMaterials().get(0).getVisibleParams().x, 0.01f);

        tap(50, 50); // empty corner: the selection is cleared
        assertNull(canvas.getSelectedMaterial());
    }

    @Test
    public void pinchScalesAndRotatesSelectedLayerAroundFingers() {
        canvas.setSelectedMaterial(left);
        // The two fingers start 100 px apart, around (500, 500), the left layer's centre.
        touch(MotionEvent.ACTION_DOWN, 450, 500);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 450, 500, 550, 500);
        // fingers twice as far apart, turned 30 degrees counter-clockwise on screen
        double a = Math.toRadians(30);
        float dx = (float) (100 * Math.cos(a)), dy = (float) (100 * Math.sin(a));
        // Each finger ends 100 px from (500, 500), so they are 200 px apart: 200 / 100 gives the
        // scale of 2.
        touch(MotionEvent.ACTION_MOVE, 500 - dx, 500 + dy, 500 + dx, 500 - dy);
        assertEquals(2f, left.getVisibleParams().scaleX, 0.01f);
        assertEquals(30f, left.getVisibleParams().rotation, 0.01f);
        // The fingers' midpoint stays at (500, 500), so the layer is scaled and turned in place
        // and x stays 0.
        assertEquals(0f, left.getVisibleParams().x, 0.01f);
    }

    @Test
    public void manageButtonDeletesSelectedLayer() {
        // (800, 500) is the right layer's centre; selecting that layer shows the manage button.
        tap(800, 500);
        assertSame(right, canvas.getSelectedMaterial());
        View manage = canvas.findViewById(R.id.manage_button);
        assertEquals(View.VISIBLE, manage.getVisibility());
        // The click deletes the selected layer, clears the selection, and records an undo step
        // that still holds both layers.
        manage.performClick();
        assertFalse(board.getMaterials().contains(right));
        assertEquals(1, board.getMaterials().size());
        assertNull(canvas.getSelectedMaterial());
        assertTrue(canvas.history.undo().getMaterials().size() == 2);
    }
}
