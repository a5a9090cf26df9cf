/*
 * Checks how PartialEditOverlayView turns touches inside a 400 x 400 frame, from (100, 100) to
 * (500, 500), into control-point actions on a ControlPointSource. Points are stored as fractions
 * of the frame, and dragged points are clamped to it. A held press raises the menu and stops
 * dragging, and a tap on a full source is refused. The listener records each callback in events,
 * so the tests check callback order as well as positions.
 */
package com.talrovan.magiceraser.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.views.partialedit.PartialEditOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pointedit.ControlPointSource;

/** Partial-edit control points: a tap adds one, a drag moves it, a long press asks for its menu, 8 at most. */
@RunWith(RobolectricTestRunner.class)
public class PartialEditOverlayViewTest {
    /**
     * Shared by the view's session and the listener's addPointAt, so points the test adds directly
     * are seen by the view.
     */
    private final ControlPointSource source = new ControlPointSource();
    private final List<String> events = new ArrayList<>();
    private PartialEditOverlayView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PartialEditOverlayView(activity, null);
        activity.setContentView(view); // attached, so its long-press callback can run
        view.setFrameBounds(100, 100, 500, 500);
        view.setSession(source, new PartialEditOverlayView.PointEditListener() {
            public void onPointMoved(ControlPoint p) { events.add("moved"); }
            // The view calls this with frame fractions: the tap at (200, 300) becomes posX 0.25
            // and posY 0.5 with no further conversion.
            public ControlPoint addPointAt(float x, float y) { return source.addPoint(x, y); }
            public void onPointSelected(ControlPoint p) { events.add("selected"); }
            public void onMaxPointsReached() { events.add("max"); }
            public void showPointMenu(ControlPoint p) { events.add("menu"); }
        });
    }

    private void touch(int action, float x, float y) {
        // Each event uses the current clock as both its down time and its event time.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void tapAddsPointAndDragMovesIt() {
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_UP, 200, 300);
        assertEquals(1, source.points.size());
        ControlPoint p = source.points.get(0);
        // (200 − 100) / 400 = 0.25 and (300 − 100) / 400 = 0.5.
        assertEquals(0.25f, p.posX, 1e-4f);
        assertEquals(0.5f, p.posY, 1e-4f);

        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 700, 140); // past the frame: clamped to the edge
        touch(MotionEvent.ACTION_UP, 700, 140);
        // x 700 lies past the frame's right edge at 500, so it becomes 1; y gives (140 − 100) /
        // 400 = 0.1.
        assertEquals(1f, p.posX, 1e-4f);
        assertEquals(0.1f, p.posY, 1e-4f);
        // Adding the point by a tap records no callback. Grabbing it records selected, and the
        // drag records a single moved.
        assertEquals(List.of("selected", "moved"), events);
    }

    @Test
    public void longPressAsksForMenuAndNinthPointIsRefused() {
        // At 0.5, 0.5 the point sits at pixel (300, 300), where the press lands.
        ControlPoint p = source.addPoint(0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A full second passes with the finger down, long enough for the view's long-press
        // callback to run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, 320, 300);
        touch(MotionEvent.ACTION_UP, 320, 300);
        assertEquals(List.of("selected", "menu"), events);
        assertEquals(0.5f, p.posX, 1e-4f); // no drag after the menu opened

        // Together with the first point this fills the source to MAX_POINTS; the new points lie
        // along y 0.05, away from the tap below.
        for (int i = 1; i < ControlPointSource.MAX_POINTS; i++) source.addPoint(0.1f * i, 0.05f);
        // (150, 450) is empty frame area, so this press asks for a new point.
        touch(MotionEvent.ACTION_DOWN, 150, 450);
        assertEquals("max", events.get(events.size() - 1));
        assertEquals(ControlPointSource.MAX_POINTS, source.points.size());
        // The refused tap leaves the selection on the eighth point, the last one that addPoint
        // added.
        assertSame(source.points.get(7), source.selected);
    }
}
