/*
 * Tests the collage flow in Robolectric. The home grid opens the multi-image picker, which asks
 * for several images with ACTION_GET_CONTENT and passes the returned URIs in order to the collage
 * editor. The editor's background panel is tested through its colour, eyedropper, catalogue and
 * gallery options. Most tests open the editor with a 200x100 photo in PHOTO_COLOR and a 100x200
 * blue photo written to the cache directory, wait for its draw board, and then read the materials
 * on it, where a negative layerIndex marks the background. FakeMediaProvider answers gallery
 * queries under the media authority, and Glide is torn down after each test.
 */
package com.talrovan.magiceraser.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.CollageEditorActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.activities.MultiImagePickerActivity;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adapters.OptionAdapter;

/** Picking photos into a collage, the collage background panel (colour, eyedropper, catalogue, gallery), Save. */
public class CollageTest extends StandInTestBase {
    /**
     * The fill of the wide test photo, which is read back from saved images and by the eyedropper.
     */
    private static final int PHOTO_COLOR = 0xFF123456;

    @After
    public void tearDownGlide() {
        // Glide keeps one instance for the whole process; tearing it down stops images loaded in
        // one test from carrying into the next.
        Glide.tearDown();
    }

    @Test
    public void homeCollageEntryPicksPhotosAndSaveKeepsEachCellInProportion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Position 4 of the home feature grid opens the multi-image picker.
        click(home.findViewById(R.id.home_feature_grid), 4);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiImagePickerActivity.class.getName(), open.getComponent().getClassName());

        MultiImagePickerActivity picker = Robolectric.buildActivity(MultiImagePickerActivity.class, open).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A red 400x300 photo with a white disc of radius 60 at its centre, so the saved image
        // shows how this photo was scaled in each axis.
        Bitmap disc = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        disc.eraseColor(Color.RED);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(disc).drawCircle(200, 150, 60, white);
        Uri a = Uri.fromFile(writePhoto("disc.png", disc));
        Uri b = Uri.fromFile(writePhoto("tall.png", 0xFF0000FF, 300, 400));
        Uri c = Uri.fromFile(writePhoto("square.png", PHOTO_COLOR, 300, 300));
        Intent data = new Intent();
        // The three URIs come back as ClipData, the form a multi-select result takes.
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        clip.addItem(new ClipData.Item(c));
        data.setClipData(clip);
        // Delivering the result makes the picker start the editor with the URIs in order and then
        // finish.
        shadow.receiveResult(request, Activity.RESULT_OK, data);

        Intent started = shadow.getNextStartedActivity();
        assertEquals(CollageEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList(a, b, c), started.getParcelableArrayListExtra(CollageEditorActivity.EXTRA_PHOTOS));
        assertTrue(picker.isFinishing());

        CollageEditorActivity editor = Robolectric.buildActivity(CollageEditorActivity.class, started).setup().get();
        await(() -> editor.getCollageView().getCurrentDrawBoard() != null);
        Bitmap image = saveToGallery(editor);
        // The disc (radius 60 of the photo's 300 px height) in its 633 x 1080 cell at x 316: 216 px round.
        for (int[] d : new int[][]{{200, 0}, {-200, 0}, {0, 200}, {0, -200}}) {
            // 200 px from the cell centre in each direction lies inside the 216 px radius and is
            // white, while 235 px lies outside and is red, so both axes were scaled alike.
            assertEquals(Color.WHITE, image.getPixel(316 + d[0], 540 + d[1]));
            assertEquals(Color.RED, image.getPixel(316 + d[0] * 235 / 200, 540 + d[1] * 235 / 200));
        }
    }

    @Test
    public void photosAreLaidOutWithThePresetForTheirCount() throws Exception {
        CollageEditorActivity editor = openEditor();
        List<ImageMaterial> photos = photos(editor.getCollageView());
        // Two photos on the square board: the "2_1x1_columns" preset, each photo cropped to its half.
        assertEquals(540, photos.get(0).getVisibleParams().width, 1);
        assertEquals(1080, photos.get(0).getVisibleParams().height);
        assertEquals(-270f, photos.get(0).getVisibleParams().x, 1f);
        assertEquals(270f, photos.get(1).getVisibleParams().x, 1f);
        assertEquals(0.25f, photos.get(0).getCropParams().width, 0.01f);
        assertEquals(0.375f, photos.get(0).getCropParams().x, 0.01f);
        assertEquals(1f, photos.get(1).getCropParams().width, 0.01f);
    }

    @Test
    public void aColourBecomesTheBackgroundInOneUndoStep() throws Exception {
        CollageEditorActivity editor = openEditor();
        View panel = openPanel(editor);
        RecyclerView colors = selectTab(panel, 0, R.id.color_list);
        // Position 6 of the colour list is 0xFFF44336; choosing it must make that the background
        // and leave BACKGROUND_CHANGE as the last history entry.
        click(colors, 6);
        await(() -> background(editor) instanceof ColorMaterial);
        assertEquals(0xFFF44336, ((ColorMaterial) background(editor)).color);
        assertEquals(0xFFF44336, editor.getBackgroundColorValue());
        assertEquals("BACKGROUND_CHANGE", editor.getCollageView().history.getLastEntry().getLabel());
    }

    @Test
    public void cancelledPickerKeepsTheColourAndTheEyedropperAddsTheTappedOne() throws Exception {
        CollageEditorActivity editor = openEditor();
        View panel = openPanel(editor);
        RecyclerView colors = selectTab(panel, 0, R.id.color_list);
        click(colors, 6);
        OptionAdapter adapter = (OptionAdapter) colors.getAdapter();

        // Position 0 opens a colour dialog; cancelling it must leave position 6 selected.
        click(colors, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, adapter.getSelectedPosition());

        // Position 1 turns on the eyedropper, and the next canvas touch picks a colour from the
        // photos.
        click(colors, 1);
        MECanvas canvas = editor.getCollageView();
        // The board is 1080 units shown at min(width, height) / 1080, so 270 units left of centre
        // is the middle of the wide photo's half.
        float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 1080f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                canvas.getWidth() / 2f - 270 * scale, canvas.getHeight() / 2f, 0));
        // The picked colour is inserted as item 4 and selected, and then becomes the background.
        assertEquals(PHOTO_COLOR, adapter.getItems().get(4).color);
        assertEquals(4, adapter.getSelectedPosition());
        await(() -> background(editor) instanceof ColorMaterial
                && ((ColorMaterial) background(editor)).color == PHOTO_COLOR);
    }

    @Test
    public void aCatalogueBackgroundComesFromTheServer() throws Exception {
        CollageEditorActivity editor = openEditor();
        View panel = openPanel(editor);
        RecyclerView list = panel.findViewById(R.id.list_items);
        // The server's catalogue lists two backgrounds.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        click(list, 0);
        await(() -> background(editor) instanceof ImageMaterial);
        ImageMaterial bg = (ImageMaterial) background(editor);
        // Item 0 is bg_sunset from the Backgrounds group, loaded at width 1080, and the panel
        // stays fully opaque afterwards.
        assertEquals(server.getBaseUrl() + "/backgrounds/bg_sunset.png", bg.getImageUrl());
        assertEquals("Backgrounds", bg.getGroupName());
        assertEquals(1080, bg.getBitmap().getWidth());
        assertEquals("bg_sunset", editor.getBackgroundName());
        assertEquals(1f, panel.getAlpha(), 0f);
    }

    @Test
    public void aGalleryPhotoBecomesTheBackground() throws Exception {
        File photo = writePhoto("gallery.png", 0xFF00FF00, 30, 30);
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // The photo's bytes (Robolectric cannot close a provider's file descriptor on this JVM).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/images/media/7"), () -> new ByteArrayInputStream(bytes));
        CollageEditorActivity editor = openEditor();
        View panel = openPanel(editor);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the panel's first restore has run
        RecyclerView gallery = selectTab(panel, 2, R.id.list_gallery);
        // The provider's single row yields one gallery item.
        await(() -> gallery.getAdapter() != null && gallery.getAdapter().getItemCount() == 1);
        TabLayout albums = panel.findViewById(R.id.tab_album);
        assertEquals(2, albums.getTabCount());
        click(gallery, 0);
        await(() -> background(editor) instanceof ImageMaterial);
        // The background URL is the content URI for row id 7, and its bitmap is decoded from the
        // green photo's bytes.
        assertEquals("content://media/external/images/media/7", editor.getBackgroundUrl());
        assertEquals(0xFF00FF00, ((ImageMaterial) background(editor)).getBitmap().getPixel(5, 5));
        // The picked photo stays marked after leaving the gallery tab and coming back.
        selectTab(panel, 0, R.id.color_list);
        selectTab(panel, 2, R.id.list_gallery);
        await(() -> gallery.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    @Test
    public void saveWritesTheCellsToTheGallery() throws Exception {
        Bitmap image = saveToGallery(openEditor());
        // The saved image is 1080 wide; at y 540, x 270 and x 810 are the middles of the left and
        // right halves, which hold the two photos' colours.
        assertEquals(1080, image.getWidth());
        assertEquals(PHOTO_COLOR, image.getPixel(270, 540));
        assertEquals(0xFF0000FF, image.getPixel(810, 540));
    }

    /** MediaStore as the gallery provider sees it: one photo (id 7) in the album "Camera". */
    public static class FakeMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever projection is asked for, one row of 7, 42 and "Camera" is returned in
            // column order; addRow throws unless the projection has exactly three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7L, 42L, "Camera"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The wide PHOTO_COLOR photo comes first and the tall blue one second; the tests rely on that
     * order, and on the draw board existing before they run.
     */
    private CollageEditorActivity openEditor() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                Uri.fromFile(writePhoto("wide.png", PHOTO_COLOR, 200, 100)),
                Uri.fromFile(writePhoto("tall.png", 0xFF0000FF, 100, 200))));
        Intent intent = new Intent().putParcelableArrayListExtra(CollageEditorActivity.EXTRA_PHOTOS, uris);
        CollageEditorActivity editor = Robolectric.buildActivity(CollageEditorActivity.class, intent).setup().get();
        await(() -> editor.getCollageView().getCurrentDrawBoard() != null);
        return editor;
    }

    private static View openPanel(CollageEditorActivity editor) {
        // Idling the main looper lets the panel open before it is looked up.
        editor.findViewById(R.id.btn_background).performClick();
        ShadowLooper.idleMainLooper();
        return editor.findViewById(R.id.background_panel);
    }

    private static RecyclerView selectTab(View panel, int index, int listId) {
        ((TabLayout) panel.findViewById(R.id.tab_bar)).getTabAt(index).view.performClick();
        ShadowLooper.idleMainLooper();
        return panel.findViewById(listId);
    }

    private static void click(RecyclerView list, int position) throws InterruptedException {
        // Waits until the row is bound, because a position that is not laid out yet has no view
        // holder.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<ImageMaterial> photos(MECanvas canvas) {
        List<ImageMaterial> photos = new ArrayList<>();
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) {
            // Photos have a layerIndex of 0 or above, and exactly two are expected.
            if (m.layerIndex >= 0) photos.add((ImageMaterial) m);
        }
        assertEquals(2, photos.size());
        return photos;
    }

    private static MaterialBase background(CollageEditorActivity editor) {
        for (MaterialBase m : editor.getCollageView().getCurrentDrawBoard().getMaterials()) {
            // Returns the first material with a negative layerIndex, or null while there is none.
            if (m.layerIndex < 0) return m;
        }
        return null;
    }

    private File writePhoto(String name, int color, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writePhoto(name, bitmap);
    }

    private File writePhoto(String name, Bitmap bitmap) throws Exception {
        // The files go to the cache directory of the inherited activity; PNG is lossless, so the
        // colours read back exactly.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(file);
        return file;
    }
}
