/*
 * Drives BGEditActivityNew under Robolectric on a saved 60 x 40 photo: each test builds the
 * editor, selects its first layer and clicks the toolbar buttons as a user would. Cutout and
 * replace finish asynchronously, so the tests wait on the layer's state before asserting. The
 * review dialog and the gallery pick are answered through Robolectric's shadows. save and await
 * come from the base class.
 */
package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.activities.GalleryActivity;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The layer editor's "cut out" and "replace" on the selected layer (app.cutout.CutoutTasks, ReplaceImageHandler). */
public class LayerCutoutReplaceTest extends StandInTestBase {

    /**
     * A w x h white bitmap with a blue rectangle over its middle half; at 60 x 40 the rectangle
     * covers x 15 to 44 and y 10 to 29, so (2, 2) is background and (30, 20) is subject.
     */
    private static Bitmap squareOnWhite(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = h / 4; y < h * 3 / 4; y++) for (int x = w / 4; x < w * 3 / 4; x++) b.setPixel(x, y, Color.BLUE);
        return b;
    }

    /**
     * The photo's Uri travels in the "data" extra; setup runs the lifecycle to resumed, and
     * selecting layer 0 gives the toolbar buttons a target.
     */
    private BGEditActivityNew editorWithPhoto() throws Exception {
        Intent intent = new Intent(AppContext.get(), BGEditActivityNew.class)
                .putExtra("data", save(squareOnWhite(60, 40), "photo.png"));
        BGEditActivityNew act = Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().get();
        act.getCanvas().setSelectedMaterial(act.getCanvas().getCurrentDrawBoard().getMaterials().get(0));
        return act;
    }

    @Test
    public void cutOutClearsTheBackgroundAndCancelledEditGoesBack() throws Exception {
        BGEditActivityNew act = editorWithPhoto();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        Bitmap before = layer.getBitmap();

        act.findViewById(R.id.btn_cutout).performClick();
        // The cutout runs after the click, so the test waits until the layer reports a cutout.
        await(layer::hasCutout);

        Bitmap cut = layer.getBitmap();
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(255, Color.alpha(cut.getPixel(30, 20)));
        assertNotNull(layer.getImageId());
        // Once the cutout is in, the loading view is gone and the preview that opens the review
        // appears.
        assertEquals(View.GONE, act.findViewById(R.id.v_loading).getVisibility());
        View preview = act.findViewById(R.id.iv_cutout_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());

        preview.performClick();
        // Lets the dialog show before its button is fetched.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel puts back the very bitmap object held before the cutout and clears the cutout
        // flag.
        assertSame(before, layer.getBitmap());
        assertFalse(layer.hasCutout());
    }

    @Test
    public void replaceOpensTheKeyboardOnTextAndTheGalleryOnAnImage() throws Exception {
        BGEditActivityNew act = editorWithPhoto();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        ShadowActivity shadow = Shadows.shadowOf(act);

        // The test relies on the new text layer being selected, so replace opens the text input
        // panel and starts no activity.
        TextMaterial text = act.addTextMaterial("Hi", 0);
        act.findViewById(R.id.btn_replace).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.text_input_panel).getVisibility());
        assertEquals(null, shadow.getNextStartedActivity());

        // With the image selected again, replace starts the gallery for a result and remembers
        // this layer as the replace target.
        act.getCanvas().setSelectedMaterial(layer);
        act.findViewById(R.id.btn_replace).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), pick.getComponent().getClassName());
        assertSame(layer, act.getReplaceTarget());
        assertNotSame(text, act.getReplaceTarget());
    }

    @Test
    public void aPickedPhotoReplacesTheImageAtTheSameSize() throws Exception {
        BGEditActivityNew act = editorWithPhoto();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        act.findViewById(R.id.btn_replace).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(act).getNextStartedActivityForResult();

        // A tall 30 x 120 photo, unlike the 60 x 40 one in shape, so keeping the size is a real
        // check.
        Uri picked = save(squareOnWhite(30, 120), "picked.png");
        Shadows.shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        // Waits until the layer holds the 120 px tall bitmap.
        await(() -> layer.getBitmap().getHeight() == 120);

        // The drawn height, height times scaleY, stays at 60 within 0.01 after the swap, the
        // cutout flag is reset and the replace target is cleared.
        assertEquals(60f, layer.getVisibleParams().height * layer.getVisibleParams().scaleY, 0.01f);
        assertFalse(layer.hasCutout());
        assertEquals(null, act.getReplaceTarget());
    }
}
