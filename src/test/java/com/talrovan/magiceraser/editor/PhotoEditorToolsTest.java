/*
 * Starts the app's launch screen under Robolectric and opens the photo editor the way a user does:
 * tap a tile, answer the gallery with a picked photo, then build the editor from the intent the
 * home screen starts. Each test then works one tool through touches or clicks and checks what
 * reaches the board: reshape strokes, partial-edit points, crop params, a frame or effect template
 * holding the photo, text, stickers and brush layers. Views get a fixed 1080 x 1920 layout, so
 * view sizes and recycler items exist. save, await, saveToGallery and server come from the base
 * class.
 */
package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.views.crop.CropOverlayView;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The photo editor opened from the home screen's tool tiles: each tool on the picked photo, its Apply, and Save. */
public class PhotoEditorToolsTest extends StandInTestBase {
    /**
     * Adapter positions of the tool tiles in the home feature grid, passed to item through
     * pickPhotoFor.
     */
    private static final int FRAME = 7, PARTIAL = 11, BRUSH = 14, RESHAPE = 15, CROP = 16, TEXT = 17, STICKER = 18;

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void openHome() {
        // Granted before the home activity is built, so it starts with media read permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The package manager's launch intent, as a launcher would send it.
        home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        layout(home);
    }

    /**
     * Idles first so posted work runs, then measures and lays out the whole window at exactly 1080
     * x 1920, giving views the real sizes that touch coordinates and recycler binding depend on.
     */
    private static void layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Scrolls to the position and lays out again so the recycler binds a holder there; without
     * this, findViewHolderForAdapterPosition can return null for an item off screen.
     */
    private static View item(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.scrollToPosition(position);
        layout(activity);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home item, picks a 300 x 200 photo (blue, a red square at 50..100) and opens the editor the home screen starts. */
    private PhotoEditorActivity pickPhotoFor(int recyclerId, int position) throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(50, 50, 100, 100, red);
        // The tile click starts the gallery; its result carries the picked photo's Uri in "data",
        // and after idling, the intent the home screen started for the editor is built into a real
        // activity.
        item(home, recyclerId, position).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", save(photo, "picked.png")));
        ShadowLooper.idleMainLooper();
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        layout(editor);
        return editor;
    }

    /**
     * The picked photo is expected at layer 0 of the board.
     */
    private static ImageMaterial photoLayer(PhotoEditorActivity editor) {
        return (ImageMaterial) editor.getCanvas().getCurrentDrawBoard().getMaterials().get(0);
    }

    /**
     * Sends DOWN, four MOVE events each a quarter of the way at 20 ms steps, and UP at 100 ms,
     * then idles; a drag from x 0 to 200 moves through 50, 100, 150 and 200.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * First image layer that reports itself replaceable, the slot a template puts the photo in;
     * null when there is none.
     */
    private static ImageMaterial replaceableLayer(DrawBoard board) {
        for (MaterialBase m : board.getMaterials()) {
            if (m instanceof ImageMaterial && m.isReplaceable()) return (ImageMaterial) m;
        }
        return null;
    }

    @Test
    public void reshapeOpensOnThePhotoAndNewStrokesAskAFreeUserForPro() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, RESHAPE);
        ViewGroup toolScreen = editor.findViewById(R.id.tool_screen);
        View gl = toolScreen.findViewById(R.id.gl_surface);
        ImageView preview = toolScreen.findViewById(R.id.preview_image);
        // The reshape preview shows the photo layer's own bitmap object.
        assertSame(photoLayer(editor).getBitmap(), ((BitmapDrawable) preview.getDrawable()).getBitmap());

        // A 200 px drag to the right from the centre of the GL surface draws a new stroke.
        drag(gl, gl.getWidth() / 2f, gl.getHeight() / 2f, gl.getWidth() / 2f + 200, gl.getHeight() / 2f);
        // Pressing apply as a free user starts billing instead, leaves the layer with no reshape
        // strokes and closes the tool screen.
        toolScreen.findViewById(R.id.fetch_image_container).performClick();

        assertEquals(BillingActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(photoLayer(editor).getReshapeParams().strokes.isEmpty());
        assertEquals(View.GONE, toolScreen.getVisibility());
    }

    @Test
    public void partialEditPointsReachThePhotoLayer() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, PARTIAL);
        View overlay = editor.findViewById(R.id.partialOverlayView);
        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A tap, DOWN and UP 50 ms apart on one spot, at the overlay's centre.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

        editor.findViewById(R.id.fetch_image_container).performClick();

        // After apply, exactly one point reaches the layer, at posX 0.5, the centre tap mapped to
        // photo-relative coordinates.
        assertEquals(1, photoLayer(editor).getPartialEditPoints().size());
        assertEquals(0.5f, photoLayer(editor).getPartialEditPoints().get(0).posX, 1e-3f);
        assertEquals(View.GONE, editor.findViewById(R.id.tool_screen).getVisibility());
    }

    @Test
    public void cropFrameOverThePhotoBecomesItsCrop() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, CROP);
        // Finds the crop overlay among the canvas's children; if there were several, the last one
        // would be kept.
        CropOverlayView crop = null;
        for (int i = 0; i < editor.getCanvas().getChildCount(); i++) {
            if (editor.getCanvas().getChildAt(i) instanceof CropOverlayView) crop = (CropOverlayView) editor.getCanvas().getChildAt(i);
        }
        RectF frame = crop.getFramePixelRect();
        assertEquals(1.5f, frame.width() / frame.height(), 0.01f); // the whole 300 x 200 photo

        // Drags the bottom-right corner to half the width and three quarters of the height,
        // leaving the top-left in place: crop x 0, y 0, width 0.5, height 0.75, which is 150 x 150
        // px of the 300 x 200 photo.
        drag(crop, frame.right, frame.bottom, frame.left + frame.width() / 2, frame.top + frame.height() * 3 / 4);
        editor.findViewById(R.id.btn_tool_done).performClick();

        CropParams params = photoLayer(editor).getCropParams();
        assertEquals(0f, params.x, 0.01f);
        assertEquals(0f, params.y, 0.01f);
        assertEquals(0.5f, params.width, 0.01f);
        assertEquals(0.75f, params.height, 0.01f);
        // Done hides the tool bar.
        assertEquals(View.GONE, editor.findViewById(R.id.tool_bar).getVisibility());

        Bitmap image = saveToGallery(editor); // the framed 150 x 150 px where they were in the photo, nothing outside
        // (75, 75) is inside the red square at 50 to 100, (40, 110) and (110, 40) are blue photo
        // outside it, and (200, 75) and (75, 175) lie beyond the 150 px frame and come out as 0,
        // fully transparent.
        assertEquals(Color.RED, image.getPixel(75, 75));
        assertEquals(Color.BLUE, image.getPixel(40, 110));
        assertEquals(Color.BLUE, image.getPixel(110, 40));
        assertEquals(0, image.getPixel(200, 75));
        assertEquals(0, image.getPixel(75, 175));
    }

    @Test
    public void framePickedFromTheCatalogueHoldsThePhoto() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, FRAME);
        Bitmap photo = photoLayer(editor).getBitmap();
        RecyclerView frames = editor.findViewById(R.id.rv_frames);
        // The frames list fills asynchronously, so the test waits for its adapter before binding
        // and tapping the first frame.
        await(() -> frames.getAdapter() != null);

        item(editor, R.id.rv_frames, 0).performClick();
        // The frame counts as applied once the board's remote template id becomes frame_polaroid.
        await(() -> "frame_polaroid".equals(editor.getCanvas().getCurrentDrawBoard().getRemoteTemplateId()));

        ImageMaterial slot = replaceableLayer(editor.getCanvas().getCurrentDrawBoard());
        // The photo moved into the slot as the same bitmap object, shown 960 wide (width times
        // scaleX).
        assertSame(photo, slot.getBitmap());
        assertEquals(960f, slot.getVisibleParams().width * slot.getVisibleParams().scaleX, 0.01f); // fitted into the slot

        Bitmap image = saveToGallery(editor);
        // The saved image has the template's height of 1350.
        assertEquals(1350, image.getHeight());
        assertEquals(Color.BLUE, image.getPixel(540, 600)); // the photo in its slot, 75 px above the centre
    }

    @Test
    public void effectOpensItsTemplateWithThePhoto() throws Exception {
        RecyclerView effects = home.findViewById(R.id.home_effect_recycler);
        // The effects list fills asynchronously; item needs its adapter before a tile can be bound
        // and tapped.
        await(() -> effects.getAdapter() != null);
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_effect_recycler, 0);
        Bitmap photo = photoLayer(editor).getBitmap();

        // Once the effect template has loaded, its replaceable slot must hold the picked photo's
        // bitmap object.
        await(() -> "effect_glow".equals(editor.getCanvas().getCurrentDrawBoard().getRemoteTemplateId()));

        assertSame(photo, replaceableLayer(editor.getCanvas().getCurrentDrawBoard()).getBitmap());
    }

    @Test
    public void textToolAddsATextLayerOverThePhoto() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, TEXT);
        // The text tool opens the input panel directly, without another tap.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.text_input_panel).getVisibility());

        ((EditText) editor.findViewById(R.id.edInputText)).setText("Hello");
        // Confirming the typed text adds one layer after the photo, at index 1.
        editor.findViewById(R.id.btnBgTextInputConfirm).performClick();
        ShadowLooper.idleMainLooper();

        DrawBoard board = editor.getCanvas().getCurrentDrawBoard();
        assertEquals(2, board.getMaterials().size());
        assertEquals("Hello", ((TextMaterial) board.getMaterials().get(1)).getTextParams().text);
    }

    @Test
    public void stickerFromTheCatalogueIsAddedOnThePhoto() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, STICKER);
        ViewGroup row = editor.findViewById(R.id.sticker_row);
        // The row fills from the catalogue; the test waits for both entries before tapping the
        // first.
        await(() -> row.getChildCount() == 2);

        row.getChildAt(0).performClick();
        DrawBoard board = editor.getCanvas().getCurrentDrawBoard();
        // The sticker is added asynchronously, so the test waits for the second layer.
        await(() -> board.getMaterials().size() == 2);

        ImageMaterial sticker = (ImageMaterial) board.getMaterials().get(1);
        // The layer is flagged as a sticker, its image URL points at star.svg on the base class's
        // server, and its bitmap has loaded.
        assertTrue(sticker.isSticker());
        assertEquals(server.getBaseUrl() + "/stickers/star.svg", sticker.getImageUrl());
        assertNotNull(sticker.getBitmap());
    }

    @Test
    public void brushStrokeBecomesALayerWhenDone() throws Exception {
        PhotoEditorActivity editor = pickPhotoFor(R.id.home_feature_grid, BRUSH);
        MECanvas canvas = editor.getCanvas();

        // A horizontal drag across the middle half of the canvas draws one stroke; Done turns it
        // into a BrushMaterial at index 1 holding that single stroke.
        drag(canvas, canvas.getWidth() / 4f, canvas.getHeight() / 2f, canvas.getWidth() * 3 / 4f, canvas.getHeight() / 2f);
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btn_tool_done).performClick();

        MaterialBase drawn = canvas.getCurrentDrawBoard().getMaterials().get(1);
        assertTrue(drawn instanceof BrushMaterial);
        assertEquals(1, ((BrushMaterial) drawn).strokes.size());
    }
}
