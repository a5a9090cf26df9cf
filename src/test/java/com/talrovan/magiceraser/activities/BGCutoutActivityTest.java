/*
 * Robolectric tests of the cut-out refine activity, run against the test server and the await
 * helper from the base class. intent() writes a PNG photo and a raw mask into the cache directory
 * and passes FileProvider URIs to them as extras. open() starts the activity and waits until
 * history is non-null, which marks loading as done. stroke() turns photo coordinates into view
 * touch events, using the canvas's own scale, pan and padding fields, and alpha() reads one mask
 * pixel back. The tests cover the remove and restore brushes, undo and redo, server-assisted hints
 * and their retry dialogs, the result intent, and back handling.
 */
package com.talrovan.magiceraser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.standin.Endpoint;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.views.editbackground.BGCutoutCanvas;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The cut-out refine screen: opens on a photo and its mask, brushes the mask, asks the server, returns the mask. */
public class BGCutoutActivityTest extends StandInTestBase {

    /** A 60x40 white photo with a blue square (20..39, 10..29); the mask takes out all but the square's left half. */
    private Intent intent(String imageId) throws Exception {
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Bitmap mask = Bitmap.createBitmap(60, 40, Bitmap.Config.ALPHA_8);
        for (int y = 10; y < 30; y++) {
            for (int x = 20; x < 40; x++) photo.setPixel(x, y, Color.BLUE);
        }
        // In ALPHA_8, black has alpha 255, so every mask pixel starts at 255 and counts as taken
        // out.
        mask.eraseColor(Color.BLACK);
        android.graphics.Paint clear = new android.graphics.Paint();
        clear.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        // CLEAR sets alpha to 0 for x 20..29 and y 10..29, which is the left half of the blue
        // square. So alpha(25, 20) is 0 and alpha(35, 20) is 255.
        new android.graphics.Canvas(mask).drawRect(20, 10, 30, 30, clear);
        File org = new File(AppContext.get().getCacheDir(), "org_image");
        try (FileOutputStream out = new FileOutputStream(org)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File maskFile = new File(AppContext.get().getCacheDir(), "cutout_mask");
        // The file holds bare pixel rows with no header. A reader must therefore know the size
        // itself, which is why loadAlphaMask below is given 60 and 40.
        ByteBuffer raw = ByteBuffer.allocate(mask.getRowBytes() * mask.getHeight());
        mask.copyPixelsToBuffer(raw);
        try (FileOutputStream out = new FileOutputStream(maskFile)) {
            out.write(raw.array());
        }
        // The activity reads three extras: the mask URI, the photo URI and the image id. Without
        // the URIs it closes, as withoutItsUrisTheScreenCloses shows.
        return new Intent(AppContext.get(), BGCutoutActivity.class)
                .putExtra("mask_uri", uri(maskFile)).putExtra("org_image_uri", uri(org)).putExtra("imageId", imageId);
    }

    private BGCutoutActivity open(String imageId) throws Exception {
        BGCutoutActivity act = Robolectric.buildActivity(BGCutoutActivity.class, intent(imageId)).setup().get();
        // history is only checked for non-null here; the idle afterwards runs whatever main-thread
        // work the load has posted.
        await(() -> act.history != null);
        ShadowLooper.idleMainLooper();
        return act;
    }

    private static Uri uri(File f) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the authority has no
        // configured provider or the file lies outside that provider's paths.
        return FileProvider.getUriForFile(AppContext.get(), "com.example.magiceraser.fileprovider", f);
    }

    /** A stroke on the canvas from one photo pixel to another. */
    private static void stroke(BGCutoutActivity act, float x0, float y0, float x1, float y1) {
        BGCutoutCanvas c = act.cutoutCanvas;
        // s is screen pixels per photo pixel: the fit scale times the current zoom.
        float s = c.fitScale * c.zoomFactor;
        // The origin is the view's centre, moved by half of (verticalPadding - actionBarHeight) on
        // the vertical axis. A photo point maps to (p - pan) * s + origin. For example, with panX
        // 30, s 10 and ox 500, photo x 22 lands at (22 - 30) * 10 + 500 = 420.
        float ox = (c.getWidth() - 1) / 2f, oy = (c.getHeight() - 1) / 2f - (c.verticalPadding - c.actionBarHeight) / 2;
        long t = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (x0 - c.panX) * s + ox, (y0 - c.panY) * s + oy, 0));
        // Down, move and up share one down time, with event times 300 ms and 310 ms after it, so
        // the stroke goes from the first point to the second.
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, (x1 - c.panX) * s + ox, (y1 - c.panY) * s + oy, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, (x1 - c.panX) * s + ox, (y1 - c.panY) * s + oy, 0));
    }

    private static int alpha(BGCutoutActivity act, int x, int y) {
        // 255 means the pixel is taken out and 0 means it is kept, as set up in intent().
        return Color.alpha(act.cutoutCanvas.getMaskBitmap().getPixel(x, y));
    }

    @Test
    public void opensOnThePhotoAndItsMask() throws Exception {
        BGCutoutActivity act = open("");
        assertEquals(60, act.cutoutCanvas.getImageBitmap().getWidth());
        // The cleared left half reads 0, while the right half and the white background read 255.
        assertEquals(0, alpha(act, 25, 20));
        assertEquals(255, alpha(act, 35, 20));
        assertEquals(255, alpha(act, 2, 2));
        // No pulse animation is running once loading ends, and the remove brush is the selected
        // mode.
        assertFalse(act.pulseAnimator.isRunning());
        assertTrue(act.removeFrame.isSelected());
    }

    @Test
    public void eraseAndKeepBrushesEditTheMaskAndUndoTakesItBack() throws Exception {
        BGCutoutActivity act = open("");
        act.brushSizeBar.setProgress(4);
        // The remove brush, size 4, drawn along y = 20, turns (25, 20) opaque. (25, 12) lies 8 px
        // away, outside the brush, so it stays 0.
        stroke(act, 22, 20, 28, 20);
        assertEquals(255, alpha(act, 25, 20));
        assertEquals(0, alpha(act, 25, 12));

        // In restore mode the brush clears alpha, here on the opaque background at y = 5.
        act.restoreFrame.performClick();
        stroke(act, 45, 5, 55, 5);
        assertEquals(0, alpha(act, 50, 5));

        // Each undo reverts one stroke, newest first: first the restore stroke, then the remove
        // stroke. Redo then reapplies the remove stroke.
        act.undoButton.performClick();
        assertEquals(255, alpha(act, 50, 5));
        act.undoButton.performClick();
        assertEquals(0, alpha(act, 25, 20));
        act.redoButton.performClick();
        assertEquals(255, alpha(act, 25, 20));
    }

    @Test
    public void undoAndRedoBeforeThePhotoHasLoadedDoNothing() throws Exception {
        Intent intent = intent("");
        Uri held = Uri.parse("content://held/org_image");
        CountDownLatch loading = new CountDownLatch(1);
        // The photo now comes from a content URI whose stream blocks until the latch opens, which
        // holds the activity in its loading state.
        Shadows.shadowOf(AppContext.get().getContentResolver()).registerInputStreamSupplier(held, () -> {
            try {
                loading.await();
                return new FileInputStream(new File(AppContext.get().getCacheDir(), "org_image"));
            } catch (Exception e) {
                // A checked exception is wrapped because the supplier lambda cannot throw one.
                throw new IllegalStateException(e);
            }
        });
        BGCutoutActivity act = Robolectric.buildActivity(BGCutoutActivity.class, intent.putExtra("org_image_uri", held)).setup().get();
        // These clicks happen before history exists. After loading, the mask must still match the
        // file, so (25, 20) stays 0.
        act.undoButton.performClick();
        act.redoButton.performClick();
        loading.countDown();
        await(() -> act.history != null);
        assertEquals(0, alpha(act, 25, 20));
    }

    @Test
    public void aiHintsUploadThePhotoAgainThenAskTheServerForTheRegions() throws Exception {
        BGCutoutActivity act = open("");
        // With AI assist on, a restore stroke on the opaque right half is sent to the server. The
        // await waits for the reply to be applied to the mask.
        act.aiAssistedButton.performClick();
        act.brushSizeBar.setProgress(2);
        act.restoreFrame.performClick();
        stroke(act, 33, 20, 37, 20);
        await(() -> alpha(act, 35, 20) == 0);
        // imageId is set by the upload.
        assertNotNull(act.imageId);
        // (38, 28) was never brushed, yet it is cleared too: the reply changes a region beyond the
        // stroke, while the background at (2, 2) stays 255.
        assertEquals(0, alpha(act, 38, 28));
        assertEquals(255, alpha(act, 2, 2));
        assertFalse(act.cutoutCanvas.hasHintStroke);

        act.removeFrame.performClick();
        // A remove stroke on the cleared left half makes (25, 20) opaque, and the right half,
        // already opaque before this stroke, reads 255.
        stroke(act, 23, 20, 27, 20);
        await(() -> alpha(act, 25, 20) == 255);
        assertEquals(255, alpha(act, 35, 20));
    }

    @Test
    public void nextReturnsTheRefinedMaskInTheMaskFile() throws Exception {
        BGCutoutActivity act = open("id-1");
        act.brushSizeBar.setProgress(4);
        stroke(act, 22, 20, 28, 20);
        // Next sets RESULT_OK and finishes, giving back the image id and the mask and photo URIs.
        act.nextText.performClick();

        Intent result = Shadows.shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        assertEquals("id-1", result.getStringExtra("imageId"));
        // The returned mask file, read back as 60 x 40, must equal the canvas mask pixel for
        // pixel.
        Bitmap saved = act.loadAlphaMask(result.getParcelableExtra("mask_uri"), 60, 40);
        assertTrue(saved.sameAs(act.cutoutCanvas.getMaskBitmap()));
        try (InputStream in = act.getContentResolver().openInputStream(result.getParcelableExtra("org_image_uri"))) {
            assertNotNull(in);
        }
    }

    @Test
    public void withoutItsUrisTheScreenCloses() {
        BGCutoutActivity act = Robolectric.buildActivity(BGCutoutActivity.class,
                new Intent(AppContext.get(), BGCutoutActivity.class)).setup().get();
        assertTrue(act.isFinishing());
    }

    @Test
    public void aFailedUploadAsksToRetryAndTheRetryUploadsAgain() throws Exception {
        Endpoint upload = server.endpoint("/upload_v1");
        AtomicInteger calls = new AtomicInteger();
        // The first upload call fails with 500; every later call goes to the saved original
        // handler.
        server.register("/upload_v1", call -> calls.incrementAndGet() == 1 ? Endpoint.Reply.error(500, "down") : upload.handle(call));
        BGCutoutActivity act = open("");
        act.aiAssistedButton.performClick();
        act.brushSizeBar.setProgress(2);
        act.restoreFrame.performClick();
        stroke(act, 33, 20, 37, 20);
        // The failure shows a dialog, and by then the pulse animation has stopped.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(act.pulseAnimator.isRunning());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button retries, and the second upload succeeds, so the hint is applied and
        // there were exactly two calls.
        await(() -> alpha(act, 35, 20) == 0);
        assertEquals(2, calls.get());
    }

    @Test
    public void aHintOnAnImageTheServerDoesNotKnowAsksToRetry() throws Exception {
        // With this image id, the hint request shows a dialog and leaves the mask unchanged.
        BGCutoutActivity act = open("00000000-0000-0000-0000-000000000000");
        act.aiAssistedButton.performClick();
        act.brushSizeBar.setProgress(2);
        act.restoreFrame.performClick();
        stroke(act, 33, 20, 37, 20);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(255, alpha(act, 35, 20));
        assertFalse(act.pulseAnimator.isRunning());
    }

    @Test
    public void backLeavesAtOnceWithoutEditsAndAsksFirstWithThem() throws Exception {
        // With no edits, back finishes at once without a dialog.
        BGCutoutActivity act = open("");
        act.backText.performClick();
        assertTrue(act.isFinishing());

        BGCutoutActivity edited = open("");
        edited.brushSizeBar.setProgress(4);
        stroke(edited, 22, 20, 28, 20);
        stroke(edited, 22, 12, 28, 12);
        // After edits, back shows a confirmation dialog instead of finishing. Its positive button
        // then finishes the activity.
        edited.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(edited.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edited.isFinishing());
    }
}
