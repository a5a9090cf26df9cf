/*
 * Exercises ExpandCanvas in a 1000 x 1000 view holding a 400 x 200 image. Corner and edge drags
 * change the frame kept in the public topLeft and bottomRight fields, and also set the changed
 * flag and the mask and image bitmaps. The tests cover the minimum frame sizes and a fixed aspect
 * ratio. Each test calls initCorners before dragging, and each drag is a single down, move and up.
 */
package com.talrovan.magiceraser.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.magiceraser.views.expandCanvas.ExpandCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.AspectRatio;

/** The AI-expand frame: corners and edges drag out the canvas, never below the minimum sizes. */
@RunWith(RobolectricTestRunner.class)
public class ExpandCanvasTest {
    private ExpandCanvas canvas;

    @Before
    public void setUp() {
        canvas = new ExpandCanvas(RuntimeEnvironment.getApplication(), null);
        // The view is measured and laid out both before and after setImage, so setImage runs on a
        // view that already has its 1000 x 1000 size.
        layout();
        canvas.setImage(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 1000, 1000);
        layout();
    }

    private void layout() {
        canvas.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 1000, 1000);
    }

    /**
     * The move carries the whole distance in one event, and all three events share one down time.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void draggingCornerEnlargesFrameAndMaskMarksNewArea() {
        canvas.initCorners();
        float right = canvas.bottomRight.x, bottom = canvas.bottomRight.y;
        // Grabs the bottom-right handle exactly and pulls it 100 right and 50 down; the corner
        // must follow the finger to within half a pixel.
        drag(right, bottom, right + 100, bottom + 50);
        assertEquals(right + 100, canvas.bottomRight.x, 0.5f);
        assertEquals(bottom + 50, canvas.bottomRight.y, 0.5f);
        assertTrue(canvas.changed);

        // Both bitmaps are read after the drag. The mask is alpha-only, and it has the same 1920
        // longer side as the image bitmap.
        Bitmap mask = canvas.getMaskBitmap();
        assertEquals(Bitmap.Config.ALPHA_8, mask.getConfig());
        assertEquals(1920, Math.max(mask.getWidth(), mask.getHeight()));
        assertEquals(1920, Math.max(canvas.getImageBitmap().getWidth(), canvas.getImageBitmap().getHeight()));
    }

    @Test
    public void dragsStopAtMinimumWidthAndHeight() {
        canvas.initCorners();
        float left = canvas.topLeft.x, top = canvas.topLeft.y;
        float midY = (canvas.topLeft.y + canvas.bottomRight.y) / 2;
        // left edge pulled far right: the width stops at the minimum width
        drag(left, midY, canvas.bottomRight.x, midY);
        assertEquals(ExpandCanvas.MIN_RECT_WIDTH, canvas.bottomRight.x - canvas.topLeft.x, 0.5f);
        // top-left corner pulled past the bottom: the height stops at the minimum height
        drag(canvas.topLeft.x, top, canvas.topLeft.x, canvas.bottomRight.y);
        assertEquals(ExpandCanvas.MIN_RECT_HEIGHT, canvas.bottomRight.y - canvas.topLeft.y, 0.5f);
    }

    @Test
    public void ratioPresetKeepsCornerDragsAtThatRatio() {
        canvas.setRatio(AspectRatio.SIZE11);
        // setRatio is followed by another layout and initCorners, so the frame is rebuilt at the
        // new ratio before any drag.
        layout();
        canvas.initCorners();
        // The pull is mostly sideways, 80 right and only 5 down, which would leave the frame far
        // from square if the ratio were not kept.
        drag(canvas.bottomRight.x, canvas.bottomRight.y, canvas.bottomRight.x + 80, canvas.bottomRight.y + 5);
        assertEquals(1f, (canvas.bottomRight.x - canvas.topLeft.x) / (canvas.bottomRight.y - canvas.topLeft.y), 0.01f);
        // the mid-edge handles are hidden at a fixed ratio: pulling an edge's middle moves nothing
        float midY = (canvas.topLeft.y + canvas.bottomRight.y) / 2;
        drag(canvas.bottomRight.x, midY, canvas.bottomRight.x + 60, midY);
        assertEquals(1f, (canvas.bottomRight.x - canvas.topLeft.x) / (canvas.bottomRight.y - canvas.topLeft.y), 0.01f);
    }
}
