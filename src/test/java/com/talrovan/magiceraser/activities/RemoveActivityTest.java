/*
 * Exercises the remove screen, the tools screen and their server calls in Robolectric with a white
 * 200x100 photo holding a red 40x40 square. Setup clears both first-start flags, opens the
 * activity, waits for the canvas's image id, forces a 1080x1920 layout and keeps the loaded
 * bitmap, so a later replacement shows up as a different object. Tests give touches in photo
 * coordinates, and the drag helpers map them to screen points through the canvas's fit scale, zoom
 * and pan. Endpoints are counted or made to fail by swapping the handler the server has
 * registered, and one helper renders the window to check how a tip is drawn.
 */
package com.talrovan.magiceraser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.standin.Endpoint;
import com.talrovan.magiceraser.utils.AppPreferences;
import com.talrovan.magiceraser.views.DoodleCanvas;
import com.talrovan.magiceraser.views.RemoveCanvas;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The remove screen against the stand-in server: a white photo with a red square at (120..160, 30..70). */
public class RemoveActivityTest extends StandInTestBase {
    private RemoveActivity remove;
    private RemoveCanvas canvas;
    private Bitmap original;

    @Before
    public void openPhoto() throws Exception {
        // Both tutorial flags are off, so no first-use overlay takes the touches; the tests that
        // need a tip turn a flag back on.
        AppPreferences.getInstance().setFirstStartRemoveObject(false);
        AppPreferences.getInstance().setFirstStartRemoveObjectDetect(false);
        remove = Robolectric.buildActivity(RemoveActivity.class, new Intent().putExtra("data", photo())).setup().get();
        canvas = remove.findViewById(R.id.remove_canvas);
        // The image id is set asynchronously, and the tests wait for it before touching the
        // canvas.
        await(() -> canvas.getImageId() != null);
        // drag's coordinate mapping reads the canvas size, so the canvas is given a fixed
        // 1080x1920 layout first.
        layOut(canvas);
        // Kept by reference: a finished remove shows up as getImageBitmap returning a different
        // object.
        original = canvas.getImageBitmap();
    }

    @Test
    public void removeChangesOnlyTheMaskAndUndoRestores() throws Exception {
        remove.findViewById(R.id.btn_lasso).performClick();
        // A closed lasso around the square with a 5 px margin, from (115,25) round and back to the
        // start.
        drag(canvas, 115, 25, 165, 25, 165, 75, 115, 75, 115, 25);
        // The mask is copied as it is now, so it can be compared with the mask that undo brings
        // back.
        Bitmap mask = canvas.getMaskBitmap().copy(Bitmap.Config.ALPHA_8, false);
        remove.findViewById(R.id.tv_remove).performClick();
        await(() -> canvas.getImageBitmap() != original);

        Bitmap result = canvas.getImageBitmap();
        int outside = 0;
        // Every pixel the mask leaves at alpha 0 must be unchanged. The count guards against a
        // mask covering nearly everything: the lasso covers about 50x50 = 2500 of the 20000
        // pixels.
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                if (Color.alpha(mask.getPixel(x, y)) == 0) {
                    assertEquals("pixel " + x + "," + y, original.getPixel(x, y), result.getPixel(x, y));
                    outside++;
                }
            }
        }
        assertTrue(outside > 10000);
        // The square's centre was pure red, with green 0; green above 200 shows it was filled from
        // the white around it.
        assertTrue("square filled", Color.green(result.getPixel(140, 50)) > 200);

        // Undo must return the very same bitmap object and a mask equal to the copy.
        remove.findViewById(R.id.ib_backward).performClick();
        assertSame(original, canvas.getImageBitmap());
        assertTrue(canvas.getMaskBitmap().sameAs(mask));
    }

    @Test
    public void detectMasksTheTappedObject() throws Exception {
        remove.findViewById(R.id.btn_detect).performClick();
        // With a single point, drag sends down and then up, which is a tap on the square's centre.
        drag(canvas, 140, 50);
        await(() -> !canvas.isAtBaseState());
        Bitmap mask = canvas.getMaskBitmap();
        // Pixels near opposite corners inside the square are fully masked, while (115,50) just
        // left of it and (20,20) in the white stay clear.
        assertEquals(255, Color.alpha(mask.getPixel(125, 35)));
        assertEquals(255, Color.alpha(mask.getPixel(155, 65)));
        assertEquals(0, Color.alpha(mask.getPixel(115, 50)));
        assertEquals(0, Color.alpha(mask.getPixel(20, 20)));
    }

    @Test
    public void firstDetectTipEndsAndThenATapMarksTheObject() throws Exception {
        // Counts segment calls to show that the taps which close the tip and the hint send none.
        AtomicInteger segments = countCalls("/segment_v1");
        AppPreferences.getInstance().setFirstStartRemoveObjectDetect(true);
        // Touches go to the decor view, so overlays drawn above the canvas receive them first, as
        // they would on a device.
        View window = remove.getWindow().getDecorView();
        remove.findViewById(R.id.btn_detect).performClick();
        canvas.requestLayout(); // back to its place in the screen
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the tip plays, its icon shows, it plays again
        drag(window, canvas, 140, 50); // dismisses the tip; the wait hint plays
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        drag(window, canvas, 140, 50); // hides the hint
        ShadowLooper.idleMainLooper();
        // The first two taps only handled the tip and the hint, so no segment request has gone out
        // yet.
        assertEquals(0, segments.get());
        drag(window, canvas, 140, 50);
        await(() -> !canvas.isAtBaseState());
        // The third tap is the first to reach detection, and it makes exactly one segment request.
        assertEquals(1, segments.get());
        assertEquals(255, Color.alpha(canvas.getMaskBitmap().getPixel(140, 50)));
    }

    @Test
    @Config(qualifiers = "night") // the theme's light text, which the dim overlay would darken
    public void firstUseTutorialTipIsDrawnAboveTheDimOverlay() throws Exception {
        // The flag is set before this second activity is built, so it opens with its first-use
        // tutorial.
        AppPreferences.getInstance().setFirstStartRemoveObject(true);
        RemoveActivity first = Robolectric.buildActivity(RemoveActivity.class, new Intent().putExtra("data", photo()))
                .setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.v_overlay_activity).getVisibility());
        // drawnArea renders the whole window, so the tip's pixels include anything drawn over
        // them, such as the dim overlay.
        Bitmap tip = drawnArea(first.findViewById(R.id.constraint_layout_tip_1));
        // A green value above 128 anywhere in the tip's area shows bright content that the overlay
        // has not darkened.
        int brightest = 0;
        for (int y = 0; y < tip.getHeight(); y++) {
            for (int x = 0; x < tip.getWidth(); x++) {
                brightest = Math.max(brightest, Color.green(tip.getPixel(x, y)));
            }
        }
        assertTrue("brightest pixel of the tip: " + brightest, brightest > 128);
    }

    @Test
    public void expiredImageIdUploadsAgain() throws Exception {
        AtomicInteger uploads = countCalls("/upload_v1");
        // A random id the server did not issue, so the remove must first upload the photo again.
        canvas.setImageId(UUID.randomUUID().toString());
        remove.findViewById(R.id.btn_lasso).performClick();
        drag(canvas, 115, 25, 165, 25, 165, 75, 115, 75, 115, 25);
        remove.findViewById(R.id.tv_remove).performClick();
        await(() -> canvas.getImageBitmap() != original);
        // Exactly one upload: the photo was sent again once and then used for the remove.
        assertEquals(1, uploads.get());
    }

    @Test
    public void serverErrorOpensRetryDialog() throws Exception {
        // never-rated users get pro quality (RemoveFragment.proOverride), so the pro endpoint answers
        Endpoint inpaint = server.endpoint("/inpaint_pro_v7");
        // The working handler is kept in inpaint, and an HTTP 500 reply takes its place.
        server.register("/inpaint_pro_v7", call -> Endpoint.Reply.error(500, "down"));
        remove.findViewById(R.id.btn_lasso).performClick();
        drag(canvas, 115, 25, 165, 25, 165, 75, 115, 75, 115, 25);
        remove.findViewById(R.id.tv_remove).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The working handler goes back before Retry is pressed, so the retried request succeeds
        // and replaces the bitmap.
        server.register("/inpaint_pro_v7", inpaint);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> canvas.getImageBitmap() != original);
    }

    @Test
    public void nextSavesTheImageToTheGallery() throws Exception {
        // The next button's click is the save; the stored image keeps the photo's 200 px width.
        Bitmap image = saveToGallery(remove, () -> remove.findViewById(R.id.tv_next).performClick());
        assertNotNull(image);
        assertEquals(200, image.getWidth());
    }

    @Test
    public void proSwitchOfAnUnpaidUserOpensThePurchaseSheet() throws Exception {
        SwitchMaterial pro = remove.findViewById(R.id.sw_pro);
        // Checking the switch without a purchase must open the sheet tagged
        // RemovePurchaseBottomSheet and turn the switch back off.
        pro.setChecked(true);
        await(() -> remove.getSupportFragmentManager().findFragmentByTag("RemovePurchaseBottomSheet") != null);
        assertFalse(pro.isChecked());
    }

    @Test
    public void toolsActivityMarksAndRemoves() throws Exception {
        // The tools screen gets the same photo and counts as ready once imageKeys is non-empty.
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent().putExtra("data", photo()))
                .setup().get();
        DoodleCanvas doodle = tools.doodleCanvas;
        await(() -> !tools.imageKeys.isEmpty());
        layOut(doodle);
        Bitmap before = doodle.getImageBitmap();
        // A horizontal stroke across the square's middle, which must change the mask away from
        // originalMask.
        drag(doodle, 125, 50, 140, 50, 155, 50);
        assertFalse(doodle.getMaskBitmap().sameAs(tools.originalMask));
        tools.processText.performClick();
        await(() -> doodle.getImageBitmap() != before);
        // After processing, the pixel at (20,20), far from the stroke, keeps its colour.
        assertEquals(before.getPixel(20, 20), doodle.getImageBitmap().getPixel(20, 20));
        assertNotSame(before.getPixel(140, 50), doodle.getImageBitmap().getPixel(140, 50));
    }

    /**
     * Wraps the handler registered for path so that each call is counted and then passed on to it.
     * It must be installed before the calls it should count, and the counter is an AtomicInteger
     * so the lambda can update it.
     */
    private AtomicInteger countCalls(String path) {
        AtomicInteger count = new AtomicInteger();
        Endpoint endpoint = server.endpoint(path);
        server.register(path, call -> {
            count.incrementAndGet();
            return endpoint.handle(call);
        });
        return count;
    }

    private static void layOut(DoodleCanvas c) {
        // 1 << 30 is MeasureSpec.EXACTLY, so the canvas is measured at exactly 1080x1920 before it
        // is laid out.
        c.measure(1080 | (1 << 30), 1920 | (1 << 30));
        c.layout(0, 0, 1080, 1920);
    }

    /** The window's drawing where the view lies. */
    private static Bitmap drawnArea(View view) {
        View root = view.getRootView();
        // The root is drawn into a bitmap the size of the window, and the view's window position
        // cuts out its rectangle; createBitmap throws if the view reaches outside the window.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(screen, at[0], at[1], view.getWidth(), view.getHeight());
    }

    /** Touches the canvas along the given photo points: down at the first, up at the last. */
    private static void drag(DoodleCanvas c, float... photoPoints) {
        // The target is the canvas itself, so canvasAt and targetAt cancel out.
        drag(c, c, photoPoints);
    }

    /** The same touches given to target (the window's root lets views above the canvas take them first). */
    private static void drag(View target, DoodleCanvas c, float... photoPoints) {
        int[] canvasAt = new int[2];
        int[] targetAt = new int[2];
        c.getLocationInWindow(canvasAt);
        target.getLocationInWindow(targetAt);
        long t = SystemClock.uptimeMillis();
        int n = photoPoints.length / 2;
        for (int i = 0; i < n; i++) {
            // A photo point is moved by the pan, scaled by fitScale times zoomFactor and centred
            // at (size-1)/2, and y also goes up by half of verticalPadding minus actionBarHeight.
            // For example, with scale 5.4, panX 100 and width 1080, photo x 140 maps to 40*5.4 +
            // 539.5 = 755.5. Adding canvasAt and subtracting targetAt turns canvas coordinates
            // into target coordinates.
            float scale = c.fitScale * c.zoomFactor;
            float x = (photoPoints[2 * i] - c.panX) * scale + (c.getWidth() - 1) / 2f + canvasAt[0] - targetAt[0];
            float y = (photoPoints[2 * i + 1] - c.panY) * scale + (c.getHeight() - 1) / 2f
                    - (c.verticalPadding - c.actionBarHeight) / 2 + canvasAt[1] - targetAt[1];
            // The first point is DOWN, the last one is UP when there are several, and the rest are
            // MOVE; events are 300 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 && n > 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 300L * i, action, x, y, 0));
            // A lone point becomes a tap, with an UP 10 ms after its DOWN.
            if (n == 1) target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static Uri photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // The square runs from (120,30) to (160,70), so its centre (140,50) is where the taps and
        // strokes aim.
        c.drawRect(120, 30, 160, 70, p);
        return save(b, "photo.png");
    }
}
