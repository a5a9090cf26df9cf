package com.talrovan.magiceraser.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import adapters.TemplateAdapter;

import app.cutout.ImageCutoutFlow;
import app.cutout.ReplaceImageHandler;

import com.android.volley.toolbox.JsonObjectRequest;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.services.FrameTemplateService;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.views.common.BaseEditorView;
import com.talrovan.magiceraser.views.crop.CropOverlayView;
import com.talrovan.magiceraser.views.partialedit.PartialEditFragment;
import com.talrovan.magiceraser.views.reshape.ReshapeEditorView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import svg.SvgImageLoader;
import templates.TemplateStore;

/**
 * The photo editor: the layer editor on the photo of extra "data" (its image layer selected), opened on the
 * home screen's tool of extra "edit_tool". Reshape and partial edit run in their full-screen editors, crop
 * puts a frame over the photo, "frame" puts the photo into the template of extra "frame_template_url" (or
 * one picked from the frames catalogue), text, sticker and brush work on the board. The cut-out of the
 * layer runs through app.cutout.ImageCutoutFlow.
 */
public class PhotoEditorActivity extends BGEditActivityNew
        implements ReshapeEditorView.ReshapeListener, PartialEditFragment.PartialEditListener {
    private static final String STICKERS_URL = "https://assets.example/stickers/stickers.json";

    private ImageMaterial photoLayer;
    private Bitmap cutoutSourceBitmap;
    private FrameLayout toolScreen;
    private View toolBar;
    private CropOverlayView cropOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a photo there is nothing to edit. The return keeps the rest of setup from
        // running on a finishing activity.
        if (isFinishing() || getIntent().getParcelableExtra("data") == null) {
            finish();
            return;
        }
        // The board's first material is taken as the photo layer and must be an ImageMaterial.
        photoLayer = (ImageMaterial) getCanvas().getCurrentDrawBoard().getMaterials().get(0);
        getCanvas().setSelectedMaterial(photoLayer);
        findViewById(R.id.btn_cutout).setOnClickListener(v -> ImageCutoutFlow.editCutout(this));
        // The tool layer is laid over the editor's own layout; the lookups below need it added
        // first.
        addContentView(getLayoutInflater().inflate(R.layout.activity_photo_editor, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolScreen = findViewById(R.id.tool_screen);
        toolBar = findViewById(R.id.tool_bar);
        findViewById(R.id.btn_tool_done).setOnClickListener(v -> {
            // Crop has to be applied before closeTool, which drops the overlay. No other tool has
            // a pending result here.
            if (cropOverlay != null) applyCrop();
            closeTool();
        });
        // A missing or unknown tool leaves the editor open on the photo.
        openTool(getIntent().getStringExtra("edit_tool"));
    }

    /** Filter, adjust, hsl, blur and texture have no controls in the code: the editor opens on the photo. */
    private void openTool(String tool) {
        if ("reshape".equals(tool)) {
            openEditor(new ReshapeEditorView(this));
        } else if ("partial".equals(tool)) {
            openEditor(new PartialEditFragment(this));
        } else if ("crop".equals(tool)) {
            openCrop();
        } else if ("frame".equals(tool)) {
            openFrame(getIntent().getStringExtra("frame_template_url"));
        } else if ("text".equals(tool)) {
            openTextInput();
        } else if ("sticker".equals(tool)) {
            openStickers();
        } else if ("brush".equals(tool)) {
            getCanvas().setDrawingMode(true);
            toolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes whatever any tool opened, so it works whichever tool is open.
     */
    private void closeTool() {
        toolScreen.removeAllViews();
        toolScreen.setVisibility(View.GONE);
        toolBar.setVisibility(View.GONE);
        getCanvas().removeView(cropOverlay);
        cropOverlay = null;
        getCanvas().setDrawingMode(false);
        getCanvas().redraw();
    }

    // ---- reshape and partial edit: full-screen editors that hand back parameters ----

    private void openEditor(BaseEditorView editor) {
        toolScreen.addView(editor);
        toolScreen.setVisibility(View.VISIBLE);
        // The editor works in the photo bitmap's pixel size, so the layer must have a bitmap.
        Bitmap bitmap = photoLayer.getBitmap();
        editor.loadMaterial(photoLayer, bitmap.getWidth(), bitmap.getHeight(), this);
    }

    @Override
    public void onReshapeParams(ReshapeParams params) {
        // The undo state is saved before the change, so undo returns to the layer as it was.
        saveUndoState();
        photoLayer.setReshapeParams(params);
        closeTool();
    }

    @Override
    public void applyPoints(List<ControlPoint> points) {
        saveUndoState();
        photoLayer.setPartialEditPoints(points);
        closeTool();
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
        saveUndoState();
        // true keeps the layer's crop on the new bitmap.
        updateMaterialBitmap(bitmap, photoLayer, true);
        closeTool();
    }

    /** The editor's purchase check or its confirmed close: the editor closes and a free user is offered pro. */
    @Override
    public void onDenied() {
        closeTool();
        if (!ProStatus.isPro()) startActivity(new Intent(this, BillingActivity.class));
    }

    // ---- crop: a frame over the photo as the canvas shows it ----

    private void openCrop() {
        cropOverlay = new CropOverlayView(this, null);
        // An existing crop becomes the starting frame.
        if (photoLayer.getCropParams() != null) cropOverlay.setNormalizedFrame(photoLayer.getCropParams());
        // Canvas pixels are only known after layout, so the photo rect is recomputed on every
        // layout pass.
        cropOverlay.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) ->
                ((CropOverlayView) view).setImageDisplayRect(photoRect()));
        getCanvas().addView(cropOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolBar.setVisibility(View.VISIBLE);
    }

    /** The whole photo's rect in canvas pixels (board y points up), derived back from the layer's crop. */
    private RectF photoRect() {
        VisibleParams v = photoLayer.getVisibleParams();
        float halfW = v.width * Math.abs(v.scaleX) / 2f;
        float halfH = v.height * Math.abs(v.scaleY) / 2f;
        // Board y points up, so the top edge is at v.y + halfH.
        PointF topLeft = getCanvas().toCanvasPoint(v.x - halfW, v.y + halfH);
        PointF bottomRight = getCanvas().toCanvasPoint(v.x + halfW, v.y - halfH);
        // With no crop, a default CropParams is used.
        CropParams c = photoLayer.getCropParams() != null ? photoLayer.getCropParams() : new CropParams();
        // The shown part is the cropped part, scaled back to the whole photo. For example, 200 px
        // shown with c.x 0.25 and c.width 0.5 gives w 400 and a left edge 100 px before topLeft.x.
        float w = (bottomRight.x - topLeft.x) / c.width, h = (bottomRight.y - topLeft.y) / c.height;
        return new RectF(topLeft.x - c.x * w, topLeft.y - c.y * h, topLeft.x + (1 - c.x) * w, topLeft.y + (1 - c.y) * h);
    }

    /** The layer takes the frame as its crop, and the framed part's size and centre (board units) as its rect. */
    private void applyCrop() {
        // The frame is read before the undo state is saved; only the layer changes after the save.
        RectF frame = cropOverlay.getNormalizedFrame();
        RectF shown = cropOverlay.getFramePixelRect();
        saveUndoState();
        photoLayer.setCropParams(new CropParams(frame.left, frame.top, frame.width(), frame.height()));
        VisibleParams v = photoLayer.getVisibleParams();
        PointF topLeft = getCanvas().screenToBoard(shown.left, shown.top);
        PointF bottomRight = getCanvas().screenToBoard(shown.right, shown.bottom);
        // Dividing out the scale keeps scaleX and scaleY unchanged while the rect shrinks to the
        // frame.
        v.width = Math.round((bottomRight.x - topLeft.x) / Math.abs(v.scaleX));
        // Board y points up, so the top is the larger y.
        v.height = Math.round((topLeft.y - bottomRight.y) / Math.abs(v.scaleY));
        v.x = (topLeft.x + bottomRight.x) / 2f;
        v.y = (topLeft.y + bottomRight.y) / 2f;
    }

    // ---- frame: a template holding the photo ----

    /** The template of the URL, or a row of the frames catalogue's first collection to pick one from. */
    private void openFrame(String url) {
        // A given URL skips the catalogue.
        if (url != null) {
            openTemplate(url);
            return;
        }
        FrameTemplateService.load(this, new FrameTemplateService.FrameTemplateCallback() {
            @Override
            public void onGroups(List<FrameTemplateGroup> groups) {
                // The callback can arrive after the screen has left. No groups leaves the row
                // empty.
                if (!isActive() || groups.isEmpty()) return;
                RecyclerView frames = findViewById(R.id.rv_frames);
                frames.setAdapter(new TemplateAdapter(PhotoEditorActivity.this, groups.get(0),
                        TemplateStore.getInstance(), null, null, (board, preview, templateUrl) -> openTemplate(templateUrl)));
            }

            @Override
            public void onError(Exception exception) {
                // the row stays empty
            }
        });
        toolBar.setVisibility(View.VISIBLE);
    }

    /** The photo takes the template's replaceable photo layer (one undo step back to the board before). */
    @Override
    protected void showTemplate(DrawBoard board) throws IOException {
        for (MaterialBase m : board.getMaterials()) {
            if (m instanceof ImageMaterial && m.isReplaceable()) {
                // Only the first replaceable image layer takes the photo. replaceTarget is set
                // before replaceImageBitmap uses it.
                replaceTarget = (ImageMaterial) m;
                replaceImageBitmap(photoLayer.getBitmap());
                break;
            }
        }
        // The board is shown after the photo is already in it.
        super.showTemplate(board);
    }

    // ---- stickers: the stickers catalogue in a row ----

    /** A tap puts the SVG sticker on the board, or in place of the selected sticker. */
    private void openStickers() {
        // The bar shows before the request, so it is visible while the catalogue loads.
        toolBar.setVisibility(View.VISIBLE);
        NetworkQueueManager.getInstance().add(new JsonObjectRequest(STICKERS_URL, null, json -> {
            // The response can arrive after the screen has finished.
            if (!isActive()) return;
            LinearLayout row = findViewById(R.id.sticker_row);
            JSONArray stickers = json.optJSONArray("stickers");
            // A missing "stickers" array leaves the row empty.
            for (int i = 0; stickers != null && i < stickers.length(); i++) {
                JSONObject sticker = stickers.optJSONObject(i);
                String url = sticker.optString("url");
                String name = sticker.optString("name");
                ImageView item = (ImageView) getLayoutInflater().inflate(R.layout.item_home_image, row, false);
                SvgImageLoader.with(this).as(PictureDrawable.class).load(url).into(item);
                // Each item keeps its own url and name for its tap.
                item.setOnClickListener(v -> ReplaceImageHandler.loadSvgSticker(this, url, name));
                row.addView(item);
            }
        }, null));
    }

    // ---- the cut-out of the photo layer (app.cutout.ImageCutoutFlow) ----

    public boolean isLoadingShown() {
        return findViewById(R.id.v_loading).getVisibility() == View.VISIBLE;
    }

    public void addPendingJob(CutoutJob job) {
        // The job is registered before the spinner shows. updateMaterialBitmap hides the spinner.
        addRequest(job);
        showLoading();
    }

    public void removePendingJob(CutoutJob job) {
        removeRequest(job);
    }

    public void setCutoutSourceBitmap(Bitmap bitmap) {
        cutoutSourceBitmap = bitmap;
    }

    public void setCutoutMaskBitmap(Bitmap mask) {
        storeMask(mask);
    }

    /** Writes the bitmap to the cache (JPEG for photos, PNG for masks) and returns its content Uri. */
    public Uri saveBitmapToCache(Bitmap bitmap, String name, boolean isPhoto) throws IOException {
        return saveBitmap(bitmap, name, isPhoto);
    }

    /** The cut-out flow shows the spinner just before it hands the new image over; it ends here. */
    @Override
    public void updateMaterialBitmap(Bitmap bitmap, ImageMaterial material, boolean preserveCrop) {
        super.updateMaterialBitmap(bitmap, material, preserveCrop);
        hideLoading();
    }
}
