/*
 * Runs PhotoEditorActivity under Robolectric on a small photo and exercises the cut-out button,
 * its review dialog, saving, and the path where nothing can be cut out. Each test opens a fresh
 * editor, and cutOutSquare brings it to the state after a finished cutout. Buttons are usually
 * clicked directly; where a view must be reachable by touch, tapOnScreen sends real touch events
 * through the window instead. save, await and saveToGallery come from the base class.
 */
package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The photo editor's cutout: the selected image layer is cut out by the cutout service. */
public class PhotoCutoutTest extends StandInTestBase {

    /**
     * Saves the photo, passes its Uri in "data" and runs the activity through setup; the tests
     * read getSelectedMaterial without setting it, so the editor is expected to select the photo
     * layer itself.
     */
    private PhotoEditorActivity open(Bitmap photo) throws Exception {
        Intent intent = new Intent(AppContext.get(), PhotoEditorActivity.class).putExtra("data", save(photo, "photo.png"));
        return Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
    }

    /**
     * White 60 x 40 with a blue 20 x 20 square at x 20 to 39 and y 10 to 29; (30, 20) falls inside
     * it and (2, 2) in the background.
     */
    private static Bitmap squareOnWhite() {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 10; y < 30; y++) for (int x = 20; x < 40; x++) b.setPixel(x, y, Color.BLUE);
        return b;
    }

    /** The editor on the blue square, once its Cut out has run. */
    private PhotoEditorActivity cutOutSquare() throws Exception {
        PhotoEditorActivity act = open(squareOnWhite());
        act.findViewById(R.id.btn_cutout).performClick();
        // Waits on the layer that was selected at the time of the click.
        await(((ImageMaterial) act.getSelectedMaterial())::hasCutout);
        return act;
    }

    @Test
    public void cutoutKeepsTheSubjectAndClearsTheBackground() throws Exception {
        PhotoEditorActivity act = open(squareOnWhite());
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        Bitmap before = layer.getBitmap();

        act.findViewById(R.id.btn_cutout).performClick();
        await(layer::hasCutout);

        Bitmap cut = layer.getBitmap();
        // The background corner is fully transparent and the square's centre fully opaque.
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(255, Color.alpha(cut.getPixel(30, 20)));
        assertNotNull(layer.getImageId());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_cutout_preview).getVisibility());

        // Edit from the preview, then cancel: the layer goes back to the photo without cutout.
        act.findViewById(R.id.iv_cutout_preview).performClick();
        // Idling the main looper lets the dialog show before its negative button is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel restores the same bitmap object, not a copy.
        assertSame(before, layer.getBitmap());
        assertFalse(layer.hasCutout());
    }

    @Test
    public void saveWritesTheCutOutPhotoAndThePreviewStillOpensTheReview() throws Exception {
        PhotoEditorActivity act = cutOutSquare();
        // The save button is tapped by touch inside saveToGallery's runnable, and the returned
        // bitmap is the written image: transparent at (2, 2) and exact blue at (30, 20), so alpha
        // survives the save.
        Bitmap image = saveToGallery(act, () -> tapOnScreen(act, R.id.btn_save));
        assertEquals(0, Color.alpha(image.getPixel(2, 2)));
        assertEquals(Color.BLUE, image.getPixel(30, 20));

        // A second touch tap checks that, after saving, the preview is still the topmost view at
        // its centre and still opens the review dialog.
        tapOnScreen(act, R.id.iv_cutout_preview);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** A tap in the window on the middle of the view, as a finger gives it: the view on top there takes it. */
    private static void tapOnScreen(Activity act, int id) {
        View view = act.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = act.getWindow().getDecorView();
        // Dispatched to the decor view rather than to the view, so the window's own hit testing
        // picks the receiver; DOWN is at time 0 and UP 20 ms later, with no meta state.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handlers posted by the touch before returning.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void applyInTheCutoutReviewEndsTheSpinner() throws Exception {
        PhotoEditorActivity act = cutOutSquare();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        Bitmap cut = layer.getBitmap();

        act.findViewById(R.id.iv_cutout_preview).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Apply replaces the bitmap again; waiting for any bitmap object other than the cutout
        // shows the apply has finished, after which the spinner must be hidden.
        await(() -> layer.getBitmap() != cut);

        assertFalse(act.isLoadingShown());
    }

    @Test
    public void aPhotoWithNothingToCutOutAsksToRetry() throws Exception {
        // A uniformly grey 30 x 30 photo, with no subject to separate.
        Bitmap plain = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        PhotoEditorActivity act = open(plain);

        act.findViewById(R.id.btn_cutout).performClick();
        // Waits for a showing dialog rather than a layer change, since no cutout is expected.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The layer has no cutout, the spinner is hidden, and the dialog shown is an AlertDialog.
        assertFalse(((ImageMaterial) act.getSelectedMaterial()).hasCutout());
        assertFalse(act.isLoadingShown());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
