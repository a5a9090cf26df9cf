/*
 * Robolectric tests of the background home activity, which cuts a subject out of a photo through
 * the test server. launch() passes the photo URI as the "data" extra and lays the window out at
 * 1080 x 1920. cutOut() then waits until the overlay view is GONE, the sign that the cut-out is
 * shown. The tests tap list items and follow the intent each tap starts, often into
 * BGEditActivityNew. There they check the preview, the list sizes, the intent extras, the raw mask
 * file bytes, the rendered output, the template photo slot and the error dialogs. Test photos are
 * made by photo() and ringAndDisc() and saved with the base class's save().
 */
package com.talrovan.magiceraser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.services.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The background home screen against the stand-in cutout service. */
public class BackgroundHomeActivityTest extends StandInTestBase {

    /** A 2000 x 100 photo: white, with a red block in the middle when withSubject. */
    private static Uri photo(boolean withSubject) throws Exception {
        Bitmap b = Bitmap.createBitmap(2000, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        if (withSubject) {
            // The red block spans x 900..1099 and y 25..74, so it is centred on the photo.
            for (int y = 25; y < 75; y++) for (int x = 900; x < 1100; x++) b.setPixel(x, y, Color.RED);
        }
        return save(b, "bg_home_photo.png");
    }

    /** A 400 x 200 grey photo: a red ring around (100, 100) with a grey hole (r < 25) and a blue disc at (300, 100). */
    private static Uri ringAndDisc() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 400; x++) {
                double ring = Math.hypot(x - 100, y - 100), disc = Math.hypot(x - 300, y - 100);
                // Pixels with distance under 25 from (100, 100) stay grey, so the ring has a hole;
                // its band runs from 25 up to 60.
                if (ring >= 25 && ring < 60) b.setPixel(x, y, Color.RED);
                if (disc < 40) b.setPixel(x, y, Color.BLUE);
            }
        }
        return save(b, "bg_home_ring.png");
    }

    private static BackgroundHomeActivity launch(Uri photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundHomeActivity.class).putExtra("data", photo);
        BackgroundHomeActivity activity = Robolectric.buildActivity(BackgroundHomeActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Laying out the whole window gives the lists a size, so they can bind their items.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static RecyclerView list(BackgroundHomeActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // AT_MOST lets each list take its content height, up to 600.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static BackgroundHomeActivity cutOut() throws Exception {
        return cutOut(photo(true));
    }

    private static BackgroundHomeActivity cutOut(Uri photo) throws Exception {
        BackgroundHomeActivity activity = launch(photo);
        // cutOut returns only after the overlay is hidden; every test except the server-error one
        // starts there.
        await(() -> activity.findViewById(R.id.bg_home_overlay_view).getVisibility() == View.GONE);
        return activity;
    }

    /** The editor the tapped list item starts. */
    private static BGEditActivityNew openEditor(BackgroundHomeActivity activity, int listId, int position) {
        list(activity, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity returns the oldest intent not yet consumed and removes it, so
        // repeated calls see each start once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().get();
    }

    @Test
    public void cutsOutThePhotoThroughTheServerAndShowsTheSubjectOverTheBackdrop() throws Exception {
        BackgroundHomeActivity activity = cutOut();

        ImageView preview = activity.findViewById(R.id.bg_home_cutout_preview);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre of the preview is red, so the subject is shown.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(4, list(activity, R.id.bg_home_main_background_list).getAdapter().getItemCount());
        assertEquals(18, list(activity, R.id.bg_home_color_list).getAdapter().getItemCount());
        assertEquals(10, list(activity, R.id.bg_home_preset_list).getAdapter().getItemCount());
        // The progress fragment is gone once the cut-out is done.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("RemoveBackgroundProgress") == null);

        preview.performClick();  // refine the cut-out
        // Tapping the preview starts the refine screen, and hands it the mask.
        Intent refine = shadowOf(activity).getNextStartedActivity();
        assertEquals(BGCutoutActivity.class.getName(), refine.getComponent().getClassName());
        assertNotNull(refine.getParcelableExtra("mask_uri"));
    }

    @Test
    public void choosingABackgroundPresetOrTemplateOpensTheEditorWithTheCutout() throws Exception {
        BackgroundHomeActivity activity = cutOut();

        // Position 1 is the white backdrop, so the editor gets selected_color white.
        list(activity, R.id.bg_home_main_background_list).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(BGEditActivityNew.class.getName(), editor.getComponent().getClassName());
        assertEquals(Color.WHITE, editor.getIntExtra("selected_color", 0));
        assertFalse(editor.getBooleanExtra("isOriginal", true));
        assertEquals("original", editor.getStringExtra("res_id"));
        // Not pro: the photo was read at most 1920 px wide.
        assertEquals(1920, editor.getIntExtra("org_width", 0));
        // 100 * 1920 / 2000 = 96: the height is scaled by the same 0.96 as the width.
        assertEquals(96, editor.getIntExtra("org_height", 0));
        Uri mask = editor.getParcelableExtra("mask_uri");
        assertEquals("com.example.magiceraser.fileprovider", mask.getAuthority());
        // The mask file holds the raw ALPHA_8 pixels of what is taken out: the subject (the red block) clear, the rest opaque.
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(activity.getCacheDir(), "cutout_mask").toPath());
        // One byte per pixel with no padding: 1920 * 96 = 184320 bytes.
        assertEquals(1920 * 96, bytes.length);
        // Pixel (960, 48) maps to photo pixel (1000, 50), inside the red block, so it is 0,
        // meaning kept.
        assertEquals(0, bytes[48 * 1920 + 960]);
        // Pixel (10, 5) is white background, so it is 0xFF, meaning taken out.
        assertEquals((byte) 0xFF, bytes[5 * 1920 + 10]);
        assertNotNull(editor.getParcelableExtra("org_image_uri"));

        // Position 3 starts the editor with isOriginal set to true.
        list(activity, R.id.bg_home_main_background_list).findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isOriginal", false));

        // The first preset sets res_id to "ebay" and target_width to 1600.
        list(activity, R.id.bg_home_preset_list).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent preset = shadowOf(activity).getNextStartedActivity();
        assertEquals("ebay", preset.getStringExtra("res_id"));
        assertEquals(1600, preset.getIntExtra("target_width", 0));

        // The template list gets its adapter only after an asynchronous load, so the test waits
        // for it.
        await(() -> ((RecyclerView) activity.findViewById(R.id.bg_home_template_list)).getAdapter() != null);
        ViewGroup row = (ViewGroup) list(activity, R.id.bg_home_template_list).findViewHolderForAdapterPosition(0).itemView;
        ((RecyclerView) row.getChildAt(1)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent template = shadowOf(activity).getNextStartedActivity();
        assertTrue(template.getStringExtra("template_url").endsWith("/media-frames/templates/frame_polaroid.json"));
        assertNotNull(template.getParcelableExtra("mask_uri"));
        BGEditActivityNew opened = Robolectric.buildActivity(BGEditActivityNew.class, template).setup().get();
        // The editor loads the template and sizes its board to a height of 1350.
        await(() -> opened.getCanvas().getCurrentDrawBoard().getHeight() == 1350);
    }

    @Test
    public void whiteOpensTheEditorWithAWhiteLayerUnderTheCutoutClearInTheRingsHole() throws Exception {
        BackgroundHomeActivity activity = cutOut(ringAndDisc());
        View white = list(activity, R.id.bg_home_main_background_list).findViewHolderForAdapterPosition(1).itemView;
        Bitmap thumb = ((BitmapDrawable) ((ImageView) ((ViewGroup) white).getChildAt(0)).getDrawable()).getBitmap();
        // s maps photo coordinates onto the thumbnail, which may be smaller than 400 wide.
        float s = thumb.getWidth() / 400f;
        // In the thumbnail, the ring's hole at (100, 100) is white. (140, 100) is 40 px from the
        // centre, inside the ring band, so it is red.
        assertEquals(Color.WHITE, thumb.getPixel(Math.round(100 * s), Math.round(100 * s)));
        assertEquals(Color.RED, thumb.getPixel(Math.round(140 * s), Math.round(100 * s)));

        BGEditActivityNew editor = openEditor(activity, R.id.bg_home_main_background_list, 1);
        // The board keeps the photo's 400 px width.
        assertEquals(400, editor.getCanvas().getDrawBoardWidth());
        assertEquals(Color.WHITE, ((ColorMaterial) editor.getCanvas().getBackgroundMaterial()).color);
        Bitmap mask = BitmapFactory.decodeFile(editor.getForegroundMaskUri().getPath());
        // The foreground mask is decoded from the file path; the hole is transparent there.
        assertEquals(0, Color.alpha(mask.getPixel(100, 100)));
        Bitmap image = saveToGallery(editor);
        assertEquals(Color.WHITE, image.getPixel(100, 100)); // the ring's hole
        assertEquals(Color.WHITE, image.getPixel(200, 100)); // between the subjects
        assertEquals(Color.WHITE, image.getPixel(5, 5));
        // The checks allow small deviations from pure red and pure blue.
        assertTrue(Color.red(image.getPixel(140, 100)) > 240 && Color.green(image.getPixel(140, 100)) < 15);
        assertTrue(Color.blue(image.getPixel(300, 100)) > 240 && Color.red(image.getPixel(300, 100)) < 15);

        // The foreground is selected before the cut-out button is tapped.
        editor.getCanvas().setSelectedMaterial(editor.getCanvas().getForegroundImageMaterial());
        editor.findViewById(R.id.btn_cutout).performClick();  // the foreground's cut-out editor opens on its mask
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("ForegroundCutout"));
    }

    @Test
    public void instagramStoryOpensA1080By1920Board() throws Exception {
        BGEditActivityNew editor = openEditor(cutOut(ringAndDisc()), R.id.bg_home_social_preset_list, 0);
        assertEquals(1080, editor.getCanvas().getDrawBoardWidth());
        assertEquals(1920, editor.getCanvas().getDrawBoardHeight());
        // The 400 px foreground is scaled to the 1080 board width: 1080 / 400 = 2.7.
        assertEquals(1080f, editor.getCanvas().getForegroundImageMaterial().getVisibleParams().scaleX * 400, 0.5f);
    }

    @Test
    public void aTemplateTakesTheCutoutInItsPhotoSlot() throws Exception {
        BackgroundHomeActivity activity = cutOut(ringAndDisc());
        await(() -> ((RecyclerView) activity.findViewById(R.id.bg_home_template_list)).getAdapter() != null);
        ViewGroup row = (ViewGroup) list(activity, R.id.bg_home_template_list).findViewHolderForAdapterPosition(0).itemView;
        ((RecyclerView) row.getChildAt(1)).findViewHolderForAdapterPosition(0).itemView.performClick();
        BGEditActivityNew editor = Robolectric.buildActivity(BGEditActivityNew.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The wait also ends if the editor finishes, so a failed load stops the loop and the next
        // assertion reports it.
        await(() -> editor.getCanvas().getDrawBoardHeight() == 1350 || editor.isFinishing());
        assertFalse(editor.isFinishing());

        ImageMaterial slot = editor.getCanvas().getForegroundImageMaterial();
        assertTrue(slot.isReplaceable());
        // The slot bitmap is transparent in the ring's hole and red on the ring.
        assertEquals(0, Color.alpha(slot.getBitmap().getPixel(100, 100)));
        assertTrue(Color.red(slot.getBitmap().getPixel(140, 100)) > 240);
        // The slot scales the 400 px photo to 960 px: 960 / 400 = 2.4.
        assertEquals(960f, slot.getVisibleParams().scaleX * 400, 0.5f);
    }

    @Test
    public void aServerErrorOffersRetryAndCancelLeaves() throws Exception {
        BackgroundHomeActivity activity = launch(photo(false)); // nothing stands out: the server answers 422
        // An error dialog appears. Its positive button retries, and the retry fails again, which
        // shows a new dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The check `!= first` waits for that new dialog, rather than the one already clicked.
        await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
