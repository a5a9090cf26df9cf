/*
 * Robolectric tests for PartialEditFragment. Each test lays the fragment out at 1000x2000 and
 * loads a blank 400x400 photo. A listener records the last applied point list and counts denials.
 * Touches go to the overlay view and clicks to the buttons. Every check reads what the listener
 * got after a click on the apply container, so apply() must follow each edit under test. The
 * looper is paused, so the long-press test advances the main looper clock itself for delayed work
 * to run.
 */
package com.talrovan.magiceraser.views.partialedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The control-point editor: place points on the photo, undo/redo, remove one from its menu, apply. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartialEditFragmentTest {
    private PartialEditFragment editor;
    private View overlay;
    /**
     * Stays null until applyPoints is called, which lets a test tell a denial from an empty apply.
     */
    private List<ControlPoint> applied;
    /**
     * Counts onDenied calls across the whole test.
     */
    private int denied;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new PartialEditFragment(activity);
        activity.setContentView(editor);
        // Measuring and laying out by hand gives the overlay a size before tests read getWidth and
        // getHeight for their tap positions.
        editor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 1000, 2000);
        overlay = editor.findViewById(R.id.partialOverlayView);
        ImageMaterial photo = new ImageMaterial(new BitmapSource(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // The 400f sizes passed here match the bitmap's own 400x400 size.
        editor.loadMaterial(photo, 400f, 400f, new PartialEditFragment.PartialEditListener() {
            @Override
            public void applyPoints(List<ControlPoint> points) {
                applied = points;
            }

            @Override
            public void onDenied() {
                denied++;
            }
        });
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both t, so each call is a fresh gesture step with no
        // elapsed time of its own.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void apply() {
        editor.findViewById(R.id.fetch_image_container).performClick();
    }

    @Test
    public void tappedPointIsAppliedAndUndoable() {
        // Applying with no point placed reports a denial and leaves applied null rather than
        // handing on an empty list.
        apply(); // nothing placed yet
        assertNull(applied);
        assertEquals(1, denied);

        // Taps land at the overlay's centre. The test expects the stored position to be 0.5, 0.5,
        // so points are kept as fractions of the photo area, not pixels.
        float cx = overlay.getWidth() / 2f, cy = overlay.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        // A down and up at one spot counts as a tap, which places a point and shows its controls.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pointControls).getVisibility());
        apply();
        assertEquals(1, applied.size());
        assertEquals(0.5f, applied.get(0).posX, 1e-3f);
        assertEquals(0.5f, applied.get(0).posY, 1e-3f);

        editor.findViewById(R.id.undo_button).performClick();
        apply();
        // After an undo, apply hands on an empty list instead of being denied, since a list
        // already exists.
        assertTrue(applied.isEmpty());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.hintText).getVisibility());
        editor.findViewById(R.id.redo_button).performClick();
        apply();
        assertEquals(1, applied.size());
    }

    @Test
    public void longPressMenuRemovesThePoint() {
        float cx = overlay.getWidth() / 2f, cy = overlay.getHeight() / 2f;
        // The first down/up places the point. The second down, held for one second of looper time
        // before its up, is a long press on that same point.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // In paused mode the long-press timer runs only when the clock is moved forward like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, cx, cy);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(2, items.getAdapter().getCount());
        // Position 1 of the two menu items is the one the test relies on to remove the point.
        items.performItemClick(null, 1, 1); // "Remove"
        // Runs the work posted by the item click before apply reads the points.
        shadowOf(Looper.getMainLooper()).idle();
        apply();
        assertTrue(applied.isEmpty());
    }
}
