/*
 * Drives CropOverlayView with synthetic touches over a 400 x 300 image rectangle. It checks two
 * results: the rectangle passed to the listener, given as fractions of the image, and the frame in
 * pixels from getFramePixelRect.
 */
package com.talrovan.magiceraser.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.talrovan.magiceraser.views.crop.CropOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop frame: its handles resize it inside the image, and a ratio preset keeps the frame's shape. */
@RunWith(RobolectricTestRunner.class)
public class CropOverlayViewTest {
    private CropOverlayView view;
    /**
     * The last rectangle the listener passed; null until the first report.
     */
    private RectF reported;

    @Before
    public void setUp() {
        view = new CropOverlayView(RuntimeEnvironment.getApplication(), null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setImageDisplayRect(new RectF(0, 0, 400, 300));
        view.setListener(r -> reported = r);
    }

    /**
     * A single move event carries the whole distance, so the view sees one jump from start to end.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cornerAndCenterDragsMoveFrameWithinImage() {
        drag(400, 300, 300, 240);
        assertNotNull(reported);
        // The bottom-right corner moved from (400, 300) to (300, 240): 300 / 400 = 0.75 and 240 /
        // 300 = 0.8.
        assertEquals(new RectF(0f, 0f, 0.75f, 0.8f), reported);
        // the frame's middle drags it, but not past the image's edge
        drag(150, 120, 400, 120);
        // The 300 x 240 frame would move 250 px right, to 350..650; it is held at the image's
        // right edge instead, at 100..400.
        assertEquals(new RectF(100, 0, 400, 240), view.getFramePixelRect());
    }

    @Test
    public void ratioPresetCentersFrameAndCornerDragKeepsIt() {
        view.setRatioType(3); // 1:1
        // A 300 x 300 square, the largest that fits the 300 px height, centred: (400 − 300) / 2 =
        // 50 px, and 50 / 400 = 0.125.
        assertEquals(new RectF(0.125f, 0f, 0.875f, 1f), reported);
        RectF frame = view.getFramePixelRect();
        drag(frame.left, frame.top, frame.left + 100, frame.top + 10);
        RectF after = view.getFramePixelRect();
        assertEquals(after.width(), after.height(), 0.01f);
        // The top-left corner moved 100 px right but only 10 px down, and the square follows the
        // 100 px: 300 − 100 = 200 on both sides, with the opposite corner held.
        assertEquals(200f, after.width(), 0.01f);
        assertEquals(frame.right, after.right, 0.01f);
        assertEquals(frame.bottom, after.bottom, 0.01f);
    }
}
