/*
 * Robolectric tests that start the app through its launcher intent and drive it with synthetic
 * touches. home() builds HomeActivity through its whole lifecycle. openTool taps a tool card,
 * answers the GalleryActivity request with a photo URI, and open() builds whichever activity the
 * home screen starts next. assertReached checks that each control is visible, has a size, lies on
 * the screen and is reached by a press at its centre. tap, drag and touch all send events through
 * the root view, and the helpers idle the main looper afterwards so posted work runs before the
 * next check.
 */
package com.talrovan.magiceraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.activities.GalleryActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.views.RemoveCanvas;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start here: with the stand-in server running, launches the manifest's launcher activity,
 * prints the view tree of the first screen and writes a PNG of it to target/start.png. Then walks from the start by touch
 * on a phone of 360 x 740 dp.
 */
public class StartTest extends StandInTestBase {

    @Test
    public void launcherIntentShowsHomeActivity() throws Exception {
        Activity home = home();
        assertTrue(home instanceof HomeActivity);
        // Three hundred rounds of a 10 ms sleep give other threads about three seconds of wall
        // time. The main looper is idled each round because work posted back to it runs only when
        // the test idles it.
        for (int i = 0; i < 300; i++) {  // let the catalogues arrive from the stand-in server
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        View root = home.getWindow().getDecorView();
        // Measuring with EXACTLY at 1080 by 1920 pixels fixes the layout size regardless of the
        // configured display, so the printed tree and the picture always match that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder tree = new StringBuilder();
        dump(root, "", tree);
        System.out.print(tree);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The file goes into a target directory relative to the working directory, and
        // FileOutputStream throws if that directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first and writes one line per view, indenting two spaces per level.
     * Each line holds the class name, the resource name when the view has an id, and "(hidden)"
     * for INVISIBLE or GONE. For example, a FrameLayout with id content holding a gone TextView
     * prints "FrameLayout #content" and then "  TextView (hidden)".
     */
    private static void dump(View view, String indent, StringBuilder out) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        out.append(indent).append(view.getClass().getSimpleName()).append(id)
                .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }

    /**
     * Each screen within a few touches of the start, on a phone of 360 x 740 dp: the controls that its code uses have a
     * size, lie on the screen and take a touch at their centre.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    public void walkFromTheStartReachesEveryScreensControls() throws Exception {
        // Granting the permission up front lets screens that read photos go ahead without showing
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The photo is 600 by 800 pixels, and the red block covers x 200 to 400 and y 250 to 550.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas subject = new Canvas(photo);  // a red block on white, for the cut-out
        // The clip confines drawColor to the block, so the rest stays white.
        subject.clipRect(200, 250, 400, 550);
        subject.drawColor(Color.RED);
        Uri picked = save(photo, "walk.png");
        HomeActivity home = home();
        assertReached(home, R.id.btn_quick_remove, R.id.btn_quick_background, R.id.btn_quick_edit, R.id.ai_filters_button);

        Activity background = openTool(home, R.id.primary_tool_recycler, 0, picked);
        await(() -> background.findViewById(R.id.bg_home_overlay_view).getVisibility() == View.GONE);
        assertReached(background, R.id.bg_home_cutout_preview);
        tap(background.findViewById(R.id.bg_home_cutout_preview));  // refine the cut-out
        // getNextStartedActivity returns the intent queued by the tap, and open() builds that
        // activity.
        Activity cutout = open(shadowOf(background).getNextStartedActivity());
        // Tapping before a click listener is attached would leave the tip in place, covering the
        // controls.
        await(() -> cutout.findViewById(R.id.vw_overlay_tutor).hasOnClickListeners());
        tap(cutout.findViewById(R.id.vw_overlay_tutor));  // the first-run tip
        assertReached(cutout, R.id.tv_back, R.id.tv_next, R.id.ib_undo, R.id.ib_redo, R.id.fl_remove, R.id.fl_restore,
                R.id.ll_manual_button, R.id.ll_ai_assisted_button);

        // A fresh HomeActivity for each tool means the started-activity queue and the result from
        // the earlier pick do not carry over.
        Activity remove = openTool(home(), R.id.primary_tool_recycler, 1, picked);
        // Three taps step through the tips. Touches go through the root view, so a tip left on top
        // would take the presses meant for the controls.
        for (int step = 0; step < 3; step++) tap(remove.findViewById(R.id.v_tip_next));  // the first-run tips
        assertReached(remove, R.id.iv_remove_back, R.id.tv_next, R.id.btn_brush, R.id.btn_lasso, R.id.btn_detect,
                R.id.btn_deselect);
        RemoveCanvas canvas = remove.findViewById(R.id.remove_canvas);
        await(() -> canvas.getImageId() != null);  // the photo is uploaded: marking it shows the controls bar
        // The drag runs from 40% to 60% of the canvas width at half its height.
        drag(canvas, 0.4f, 0.5f, 0.6f, 0.5f);
        assertReached(remove, R.id.ib_backward, R.id.ib_forward, R.id.tv_remove, R.id.sw_pro);

        Activity expand = openTool(home(), R.id.primary_tool_recycler, 3, picked);
        assertReached(expand, R.id.iv_expand_back, R.id.tv_expand_generate);

        Activity editor = openTool(home(), R.id.primary_tool_recycler, 4, picked);
        assertReached(editor, R.id.btn_add_text, R.id.btn_cutout, R.id.btn_replace, R.id.btn_reshape, R.id.btn_undo,
                R.id.btn_save);

        Activity partial = openTool(home(), R.id.home_feature_grid, 11, picked);  // Partial edit
        assertReached(partial, R.id.save_container, R.id.undo_button, R.id.redo_button, R.id.mask_button,
                R.id.fetch_image_container);

        home = home();
        // The first child is tapped without scrolling. Its panel opens inside the home screen, so
        // the controls are checked on the same activity.
        tap(((RecyclerView) home.findViewById(R.id.secondary_tool_recycler)).getChildAt(0));  // AI Generate
        ShadowLooper.idleMainLooper();
        assertReached(home, R.id.promptInput, R.id.historyBtn, R.id.inspireBtn, R.id.btnClear, R.id.resolutionCard,
                R.id.versionCard, R.id.btn_generate);
    }

    private HomeActivity home() throws Exception {
        // Building with the package manager's launch intent gives the activity the same
        // getIntent() as a real launch.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talrovan.magiceraser");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Touches the tool card, answers the photo picker with the photo and opens the screen that the card starts. */
    private Activity openTool(HomeActivity home, int listId, int position, Uri photo) throws Exception {
        RecyclerView list = home.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so the list is scrolled there and idled first.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        // With immediate set to true, the parents scroll until the whole card is visible, so the
        // centre touch lands on the card.
        card.requestRectangleOnScreen(new Rect(0, 0, card.getWidth(), card.getHeight()), true);
        ShadowLooper.idleMainLooper();
        tap(card);
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The picked URI travels in the "data" extra, and receiveResult hands it to the home
        // screen's onActivityResult.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();
        return open(shadowOf(home).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named component is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** Each control is shown, has a size, lies on the screen, and a touch at its centre reaches it (it shows pressed). */
    private static void assertReached(Activity screen, int... ids) {
        for (int id : ids) {
            View control = screen.findViewById(id);
            String name = screen.getResources().getResourceEntryName(id) + " on " + screen.getClass().getSimpleName();
            View root = control.getRootView();
            int[] at = new int[2];
            control.getLocationInWindow(at);
            assertTrue(name + " is shown", control.isShown());
            assertTrue(name + " has a size", control.getWidth() > 0 && control.getHeight() > 0);
            // Coordinates are window coordinates, so the control must fit inside the root view's
            // width and height.
            assertTrue(name + " lies on the screen", at[0] >= 0 && at[1] >= 0
                    && at[0] + control.getWidth() <= root.getWidth() && at[1] + control.getHeight() <= root.getHeight());
            boolean enabled = control.isEnabled();  // a disabled control (undo with nothing done) shows no press
            // The control is enabled briefly so that its press state can be checked even when it
            // is disabled.
            control.setEnabled(true);
            touch(control, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            // Inside a scrolling container the pressed state is set only after the tap timeout.
            // Idling 10 ms past that timeout lets it show.
            ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 10, TimeUnit.MILLISECONDS);
            boolean pressed = control.isPressed();
            // CANCEL clears the press without a click, so no listener fires and no screen opens
            // during the check.
            touch(control, MotionEvent.ACTION_CANCEL, 0.5f, 0.5f);
            control.setEnabled(enabled);
            assertTrue(name + " takes a touch", pressed);
        }
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(view, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawn across the view from one point to the other (fractions of its size). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten MOVE events are spaced evenly along the line. For example, from 0.4 to 0.6, step i =
        // 5 gives 0.5.
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        ShadowLooper.idleMainLooper();
    }

    /** A touch given to the window at a point of the view, so that whatever lies on top takes it first. */
    private static void touch(View view, int action, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The event goes to the root in window coordinates, so hit testing picks the topmost view
        // under the point. Down time and event time are equal, and the meta state is 0.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy, 0));
    }
}
