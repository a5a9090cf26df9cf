package com.talrovan.magiceraser.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.cutout.CutoutTasks;
import app.cutout.ReplaceImageHandler;
import app.generate.SaveBottomSheet;
import app.text.render.TextBitmapRenderer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.models.GalleryImage;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.services.DrawBoardJsonParser;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.ExportSizeUtil;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.MaskUtil;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.talrovan.magiceraser.views.BGEditImageReshapePanelView;
import com.talrovan.magiceraser.views.BGEditTextInputPanelView;
import com.talrovan.magiceraser.views.BGEditTextPanelView;
import com.talrovan.magiceraser.views.ImageEditor;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import editor.EditSession;

import org.json.JSONException;

/**
 * The layer editor: puts the template of extra "template_url", the photo of extra "data" or else the board that
 * the background screen or Design asks for (size, background, the cut-out) on the MECanvas. Hosts the text tool
 * (keyboard entry and the text bar with its panels) and the layer's cut-out and replace tools
 * (app.cutout.CutoutTasks, ReplaceImageHandler). Undo takes back the canvas's last step (its history); Save
 * writes the board as drawn to the gallery.
 */
public class BGEditActivityNew extends AppCompatActivity implements EditSession, ImageEditor {
    /**
     * Side of the square board used when no size is given: a template before its JSON arrives, or
     * a board sent without size extras.
     */
    private static final int BLANK_SIZE = 1080;

    private MECanvas canvas;
    private BGEditTextPanelView textPanel;
    private BGEditTextInputPanelView textInput;
    private View mainPanel;
    private BGEditImageReshapePanelView reshapePanel;
    /**
     * Cut-out jobs in flight. While any is listed, isBusy is true; onDestroy cancels them all.
     */
    private final List<CutoutJob> requests = new ArrayList<>();
    private View loadingView;
    private ImageView processingView;
    private ImageView cutoutPreview;
    /**
     * True once the cut-out under review has its undo step. closeCutoutPreview clears it, so the
     * next cut-out saves its own.
     */
    private boolean cutoutUndoSaved;
    private Bitmap cutoutMask;
    private Bitmap foregroundBitmap;
    private Bitmap foregroundMask;
    private Uri foregroundOrgUri;
    private Uri foregroundMaskUri;
    /**
     * The layer a gallery pick replaces. When null, the pick becomes the background photo.
     */
    protected ImageMaterial replaceTarget;
    private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled or empty pick clears the replace target, so no later pick lands on a
                // stale layer.
                Uri picked = result.getData() != null ? result.getData().getParcelableExtra("data") : null;
                if (result.getResultCode() == RESULT_OK && picked != null) {
                    if (replaceTarget == null) setBackgroundPhoto(picked);
                    else ReplaceImageHandler.handleGalleryReplace(this, new GalleryImage(picked));
                } else {
                    clearReplaceTarget();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_edit);
        canvas = findViewById(R.id.me_canvas);
        textPanel = findViewById(R.id.text_panel);
        textInput = findViewById(R.id.text_input_panel);
        mainPanel = findViewById(R.id.main_panel);
        textPanel.bindSession(this);
        textInput.setEditController(this);
        textInput.setStyleViews(textPanel, null, null, mainPanel);
        findViewById(R.id.btn_add_text).setOnClickListener(v -> openTextInput());
        loadingView = findViewById(R.id.v_loading);
        processingView = findViewById(R.id.iv_processing);
        cutoutPreview = findViewById(R.id.iv_cutout_preview);
        findViewById(R.id.btn_cutout).setOnClickListener(v -> {
            closeCutoutPreview();
            CutoutTasks.runCutout(this);
        });
        findViewById(R.id.btn_replace).setOnClickListener(v -> ReplaceImageHandler.handleReplaceRequest(this));
        reshapePanel = findViewById(R.id.reshape_panel);
        findViewById(R.id.btn_reshape).setOnClickListener(v -> openReshapePanel());
        findViewById(R.id.btn_undo).setOnClickListener(v -> undo());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        // Read before the board is built. loadCutout needs both Uris and returns null if either is
        // missing.
        foregroundMaskUri = getIntent().getParcelableExtra("mask_uri");
        foregroundOrgUri = getIntent().getParcelableExtra("org_image_uri");

        DrawBoard board;
        Uri data = getIntent().getParcelableExtra("data");
        String templateUrl = getIntent().getStringExtra("template_url");
        // A template URL wins. Next comes the background board (asked for, or no photo sent), and
        // last the photo of "data".
        if (templateUrl != null) {
            // A square placeholder board. Volley delivers the response after onCreate returns, so
            // showTemplate replaces this board later.
            board = new DrawBoard(BLANK_SIZE, BLANK_SIZE);
            openTemplate(templateUrl);
        } else if (getIntent().getBooleanExtra("start_blank_canvas", false) || data == null) {
            try {
                board = buildBackgroundBoard();
            } catch (IOException e) {
                // Without a board there is nothing to show, so a read failure closes the screen.
                finish();
                return;
            }
        } else {
            try {
                Bitmap photo = ImageUtil.decodeSampled(data, 2048);
                // The board takes the decoded bitmap's size.
                board = new DrawBoard(photo.getWidth(), photo.getHeight());
                board.addItem(new ImageMaterial(new BitmapSource(photo)));
            } catch (IOException e) {
                finish();
                return;
            }
        }
        canvas.setDrawBoard(board);
    }

    /** Fetches the template's JSON and puts its board on the canvas; its preview image shows meanwhile. */
    protected void openTemplate(String url) {
        Uri preview = getIntent().getParcelableExtra("template_preview_uri");
        try {
            if (preview != null) showProcessing(ImageUtil.loadBitmap(preview));
            else showLoading();
        } catch (IOException e) {
            showLoading();
        }
        NetworkQueueManager.getInstance().add(new StringRequest(url, json -> {
            // The response can arrive after the screen has closed; it is then ignored.
            if (!isActive()) return;
            hideLoading();
            try {
                showTemplate(DrawBoardJsonParser.parseDrawBoard(json, url));
            } catch (JSONException | IOException e) {
                onTemplateFailed();
            }
        }, error -> {
            if (isActive()) onTemplateFailed();
        }));
    }

    /** The template's board goes on the canvas, the background screen's cut-out in its photo slot. */
    protected void showTemplate(DrawBoard board) throws IOException {
        // The cut-out goes in before the board is shown.
        putCutoutInPhotoSlot(board);
        canvas.setDrawBoard(board);
    }

    /**
     * The board that the background screen (or Design) asks for: the preset's size or else the photo's, the chosen
     * colour or the photo itself as the background, and the cut-out over it as the foreground.
     */
    private DrawBoard buildBackgroundBoard() throws IOException {
        Intent intent = getIntent();
        // The preset size is used only when both sides are positive. Otherwise the photo's size is
        // used, and 1080 for any side not sent. For example, a 1080x1350 target wins over a
        // 4000x3000 photo.
        int w = intent.getIntExtra("target_width", 0), h = intent.getIntExtra("target_height", 0);
        if (w <= 0 || h <= 0) {
            w = intent.getIntExtra("org_width", BLANK_SIZE);
            h = intent.getIntExtra("org_height", BLANK_SIZE);
        }
        DrawBoard board = new DrawBoard(w, h);
        // Runs first because it is what sets foregroundBitmap, which the background below uses.
        Bitmap cutout = loadCutout();
        // The photo is the background only when "isOriginal" is set and a cut-out loaded.
        // Otherwise it is a colour, 0 when none is sent.
        MaterialBase background = intent.getBooleanExtra("isOriginal", false) && cutout != null
                ? fit(new ImageMaterial(), foregroundBitmap, w, h)
                : new ColorMaterial(intent.getIntExtra("selected_color", 0), w, h);
        // -100 keeps the background below the cut-out and below text, which takes the highest
        // index plus one.
        background.layerIndex = -100;
        board.addItem(background);
        if (cutout != null) {
            ImageMaterial foreground = fit(new ImageMaterial(), cutout, w, h);
            foreground.setForeground(true);
            board.addItem(foreground);
        }
        return board;
    }

    /** The background screen's cut-out goes into the template's photo layer (its first replaceable image). */
    private void putCutoutInPhotoSlot(DrawBoard board) throws IOException {
        Bitmap cutout = loadCutout();
        if (cutout == null) return;
        for (MaterialBase m : board.getMaterials()) {
            // Only the first replaceable image layer takes the cut-out. A board with none keeps
            // its own images unchanged.
            if (!(m instanceof ImageMaterial) || !m.isReplaceable()) continue;
            VisibleParams v = m.getVisibleParams();
            // Fitted into the slot's shown size (size times scale). For example, a 500x400 slot at
            // scale 2 is a 1000x800 box, and a 2000x1000 cut-out gets scale 0.5.
            fit((ImageMaterial) m, cutout, v.width * v.scaleX, v.height * v.scaleY).setForeground(true);
            return;
        }
    }

    /** The background screen's photo with its mask's marked pixels taken out; null when it sent none. */
    private Bitmap loadCutout() throws IOException {
        // When null, callers build a board without a foreground.
        if (foregroundMaskUri == null || foregroundOrgUri == null) return null;
        Bitmap original = ImageUtil.loadBitmap(foregroundOrgUri);
        Bitmap cutout = MaskUtil.cutOut(original, foregroundMaskUri);
        // The cut-out's alpha is the foreground: it is also the foreground's mask as this editor keeps masks.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // The saved file becomes foregroundMaskUri, replacing the mask Uri the screen was started
        // with.
        setCutoutSources(original, cutout, foregroundOrgUri, saveBitmap(cutout, "cutout_mask_" + id, false));
        return cutout;
    }

    /** The layer shows the bitmap fitted into a box of the given size, at the layer's place. */
    private static ImageMaterial fit(ImageMaterial layer, Bitmap bitmap, float boxWidth, float boxHeight) {
        layer.setSource(new BitmapSource(bitmap));
        // One scale for both axes keeps the bitmap's shape, and the smaller ratio fits it inside
        // the box. For example, a 2000x1000 bitmap in a 1080x1080 box gets 0.54.
        layer.getVisibleParams().scaleX = layer.getVisibleParams().scaleY =
                Math.min(boxWidth / bitmap.getWidth(), boxHeight / bitmap.getHeight());
        return layer;
    }

    private void onTemplateFailed() {
        ToastUtil.showErrorToast(R.string.template_load_failed);
        finish();
    }

    public MECanvas getCanvasView() {
        return canvas;
    }

    /** Opens the keyboard on the selected text, or on a new one. */
    public void openTextInput() {
        MaterialBase selected = getSelectedMaterial();
        // A selected text is edited in place; otherwise a new empty text starts.
        if (selected instanceof TextMaterial) textInput.startEditingMaterial((TextMaterial) selected);
        else textInput.startNewText("");
    }

    // ---- EditSession ----

    @Override
    public MECanvas getCanvas() {
        return canvas;
    }

    @Override
    public MaterialBase getMaterial() {
        return canvas.getSelectedMaterial();
    }

    @Override
    public MaterialBase getSelectedMaterial() {
        return canvas.getSelectedMaterial();
    }

    @Override
    public void beginEdit() {
        canvas.history.saveState();
    }

    @Override
    public void updateTextParams(TextMaterial material, TextParams params) {
        material.setTextParams(params);
        renderText(material);
        onParamsChanged();
    }

    @Override
    public void updateText(TextMaterial material, String text) {
        material.getTextParams().text = text;
        renderText(material);
        onParamsChanged();
    }

    /** Draws the text layer through TextBitmapRenderer and gives the layer the bitmap's size. */
    private void renderText(TextMaterial material) {
        Bitmap bitmap = TextBitmapRenderer.createTextBitmap(material.getTextParams(), material.getShadowParams(),
                material.getFontSource(), this, material.getTextBoxWidth(), false,
                TextBitmapRenderer.RenderMode.PREVIEW, true);
        material.setRenderedBitmap(bitmap);
        // The layer's size follows the rendered bitmap, so a longer text gives a larger box.
        material.getVisibleParams().width = bitmap.getWidth();
        material.getVisibleParams().height = bitmap.getHeight();
        canvas.setSelectedMaterial(canvas.getSelectedMaterial()); // the selection frame takes the new size
    }

    @Override
    public void invalidateCanvas() {
        canvas.redraw();
    }

    @Override
    public void onParamsChanged() {
        canvas.redraw();
        textPanel.updateDots();
    }

    @Override
    public void animatePanelIn(View panel) {
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void animatePanelOut(View panel, Runnable onHidden) {
        panel.setVisibility(View.GONE);
        if (onHidden != null) onHidden.run();
    }

    @Override
    public void onPanelClosed() {
        textPanel.updateDots();
    }

    @Override
    public void undo() {
        // Panels close only when there was a step to undo.
        if (canvas.undo()) deselect();
    }

    @Override
    public void deselect() {
        textPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public TextMaterial addTextMaterial(String text, int gravity) {
        // The undo step is saved before the layer is added, so undo removes it.
        beginEdit();
        TextMaterial material = new TextMaterial();
        material.getTextParams().text = text;
        material.getTextParams().gravity = gravity;
        material.setFontSource(new SystemFontSource("Roboto"));
        int maxIndex = 0;
        // The text goes on top, one above the highest index now on the board. It is at least 1,
        // since the scan starts from 0.
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) maxIndex = Math.max(maxIndex, m.layerIndex);
        material.layerIndex = maxIndex + 1;
        canvas.getCurrentDrawBoard().addItem(material);
        renderText(material);
        canvas.setSelectedMaterial(material);
        return material;
    }

    @Override
    public void removeMaterial(TextMaterial material) {
        canvas.getCurrentDrawBoard().removeMaterial(material);
        // The selection is cleared only if it was this layer.
        if (canvas.getSelectedMaterial() == material) canvas.setSelectedMaterial(null);
        canvas.redraw();
    }

    @Override
    public void onTextInputConfirmed() {
        mainPanel.setVisibility(View.GONE);
        textPanel.setVisibility(View.VISIBLE);
        textPanel.refreshAll();
    }

    /** Writes the board as drawn to the gallery and shows the save sheet. */
    public void save() {
        // Exported at the board's own size, and as PNG so transparency is kept.
        SaveBottomSheet.saveAndShow(this, canvas.exportBitmap(canvas.getDrawBoardWidth(), canvas.getDrawBoardHeight()),
                Bitmap.CompressFormat.PNG, R.string.editor_save_failed);
    }

    @Override
    protected void onDestroy() {
        // Pending jobs are cancelled; their callbacks also check isActive in case one still
        // arrives.
        for (CutoutJob job : requests) job.cancel();
        requests.clear();
        super.onDestroy();
    }

    // ---- cut out and replace (app.cutout) ----

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean isCanvasReady() {
        return canvas != null && canvas.getCurrentDrawBoard() != null;
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /** The loading state with the photo being processed shown under it. */
    public void showProcessing(Bitmap photo) {
        processingView.setImageBitmap(photo);
        processingView.setVisibility(View.VISIBLE);
        showLoading();
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        processingView.setVisibility(View.GONE);
        processingView.setImageBitmap(null);
    }

    public boolean isBusy() {
        // Busy while the loading view shows or any cut-out job is listed.
        return loadingView.getVisibility() == View.VISIBLE || !requests.isEmpty();
    }

    public void addRequest(CutoutJob job) {
        requests.add(job);
    }

    public void removeRequest(CutoutJob job) {
        requests.remove(job);
    }

    public void saveUndoState() {
        beginEdit();
    }

    /** Whether the undo step of the cut-out now under review is already saved (edits of it add none). */
    public boolean hasSavedUndoState() {
        return cutoutUndoSaved;
    }

    public void markCutoutEdited() {
        cutoutUndoSaved = true;
    }

    /** The server's mask as the editor keeps masks: ARGB, alpha = the foreground. */
    public Bitmap decodeMask(Bitmap serverMask) {
        // Always converted to an immutable ARGB_8888 copy, whatever the server's config; null
        // stays null.
        return serverMask == null ? null : serverMask.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The image with the mask's alpha applied, the mask scaled to the image's size. */
    public Bitmap applyMask(Bitmap image, Bitmap mask) {
        return image == null || mask == null ? null : MaskUtil.applyMask(image, mask);
    }

    public Bitmap loadScaledBitmap(Uri uri, int width, int height) throws IOException {
        return ImageUtil.loadScaledBitmap(uri, width, height);
    }

    /** Writes the bitmap to the cache (JPEG for photos, PNG for masks) and returns its Uri. */
    public Uri saveBitmap(Bitmap bitmap, String name, boolean isPhoto) throws IOException {
        return ImageUtil.saveToCacheFile(bitmap, name, isPhoto);
    }

    public void storeMask(Bitmap mask) {
        cutoutMask = mask;
    }

    /** Gives the layer a new image; its crop is kept, or reset when preserveCrop is false. */
    public void updateMaterialBitmap(Bitmap bitmap, ImageMaterial material, boolean preserveCrop) {
        material.setSource(new BitmapSource(bitmap));
        // A fresh CropParams drops the old crop.
        if (!preserveCrop) material.setCropParams(new CropParams());
        // Selecting the same layer again refreshes its selection frame for the new image.
        canvas.setSelectedMaterial(canvas.getSelectedMaterial());
    }

    public void applyCutoutBitmap(Bitmap bitmap) {
        hideLoading();
        // The selected layer must be an image layer.
        updateMaterialBitmap(bitmap, (ImageMaterial) getSelectedMaterial(), true);
    }

    public void showCutoutPreview(Bitmap preview, Runnable onEdit) {
        hideLoading();
        cutoutPreview.setImageBitmap(preview);
        cutoutPreview.setVisibility(View.VISIBLE);
        // A tap hides the preview and opens the edit step. closeCutoutPreview removes this
        // listener.
        cutoutPreview.setOnClickListener(v -> {
            cutoutPreview.setVisibility(View.GONE);
            onEdit.run();
        });
    }

    public void closeCutoutPreview() {
        // Ends this cut-out's review, so the next cut-out saves its own undo step.
        cutoutUndoSaved = false;
        cutoutPreview.setVisibility(View.GONE);
        cutoutPreview.setOnClickListener(null);
    }

    public void showCutoutError() {
        ToastUtil.showErrorToast(R.string.cutout_failed);
    }

    public Uri getForegroundMaskUri() {
        return foregroundMaskUri;
    }

    public Uri getForegroundOrgImageUri() {
        return foregroundOrgUri;
    }

    /** The foreground's photo and mask (and their files), as the foreground cut-out now stands. */
    public void setCutoutSources(Bitmap original, Bitmap mask, Uri orgUri, Uri maskUri) {
        foregroundBitmap = original;
        foregroundMask = mask;
        foregroundOrgUri = orgUri;
        foregroundMaskUri = maskUri;
    }

    /** The foreground fills the board (covers it) rather than fitting inside it. */
    public boolean isFillMode() {
        MaterialBase fg = canvas.getForegroundImageMaterial();
        if (fg == null) return false;
        VisibleParams v = fg.getVisibleParams();
        // Half a pixel of slack absorbs float rounding, and abs lets a mirrored (negative-scale)
        // layer count. For example, a 1080-wide layer at scale 1.0 fills a 1080-wide board.
        return v.width * Math.abs(v.scaleX) >= canvas.getDrawBoardWidth() - 0.5f
                && v.height * Math.abs(v.scaleY) >= canvas.getDrawBoardHeight() - 0.5f;
    }

    /** Replace of an image or sticker layer: the new photo is picked from the gallery. */
    public void openReplaceSheet(String type) {
        MaterialBase selected = getSelectedMaterial();
        if (!(selected instanceof ImageMaterial)) return;
        replaceTarget = (ImageMaterial) selected;
        // The gallery result now replaces this layer; see galleryLauncher.
        galleryLauncher.launch(new Intent(this, GalleryActivity.class));
    }

    /** Replace with nothing (or the background) selected: a new background photo from the gallery. */
    public void openBackgroundPanel() {
        MaterialBase background = canvas.getBackgroundMaterial();
        if (background == null) return;
        // A colour background has no image to replace. The target stays null and the pick becomes
        // a new background photo.
        replaceTarget = background instanceof ImageMaterial ? (ImageMaterial) background : null;
        galleryLauncher.launch(new Intent(this, GalleryActivity.class));
    }

    /** The picked photo takes a colour background's place, covering the board. */
    private void setBackgroundPhoto(Uri picked) {
        try {
            Bitmap photo = ImageUtil.decodeSampled(picked, 2048);
            // The larger ratio covers the board, so the overflow is cropped. For example, a
            // 2048x1536 photo on a 1080x1920 board scales by 1.25 to 2560x1920.
            float scale = Math.max((float) canvas.getDrawBoardWidth() / photo.getWidth(),
                    (float) canvas.getDrawBoardHeight() / photo.getHeight());
            canvas.setBackgroundImage(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale),
                    null, null, null, true);
        } catch (IOException e) {
            onReplaceFailed();
        }
    }

    public ImageMaterial getReplaceTarget() {
        return replaceTarget;
    }

    public void clearReplaceTarget() {
        replaceTarget = null;
    }

    public void finishReplace() {
        hideLoading();
        replaceTarget = null;
        canvas.redraw();
    }

    public void onReplaceCancelled() {
        ToastUtil.show(R.string.replace_cancelled);
    }

    public void onReplaceFailed() {
        finishReplace();
        ToastUtil.showErrorToast(R.string.replace_failed);
    }

    /** The picked photo takes the target layer's place at the same on-screen size (one undo step). */
    public void replaceImageBitmap(Bitmap bitmap) {
        ImageMaterial target = replaceTarget;
        if (target == null) return;
        // The undo step is saved before anything changes.
        saveUndoState();
        VisibleParams vp = target.getVisibleParams();
        // The longer shown side is read before the image changes and is kept afterwards. For
        // example, a 400x300 layer at scale 1 given a 1200x800 photo gets scale 400/1200, about
        // 0.33.
        float oldMax = Math.max(vp.width * vp.scaleX, vp.height * vp.scaleY);
        updateMaterialBitmap(bitmap, target, true);
        vp.scaleX = vp.scaleY = oldMax / Math.max(bitmap.getWidth(), bitmap.getHeight());
        finishReplace();
    }

    public boolean canShowCutoutEditor() {
        // Fragment transactions cannot be committed normally once state is saved, so the editor is
        // not shown then.
        return !getSupportFragmentManager().isStateSaved();
    }

    /** A new photo for the foreground: cut out by the service, then reviewed in the cut-out editor. */
    public void startForegroundCutout(Bitmap photo) {
        boolean pro = ProStatus.isPro();
        // The size limit depends on the pro status, which also picks the service tier below.
        Bitmap source = ImageUtil.scaleDownToFit(photo, ExportSizeUtil.getMaxSide(pro));
        // A one-slot array lets the callbacks reach their own job, which is built only after them.
        CutoutJob[] holder = new CutoutJob[1];
        holder[0] = new CutoutJob(source, pro ? "pro" : "free", 100, result -> {
            removeRequest(holder[0]);
            // A result for a closed screen, or for a replace that was dropped, is ignored.
            if (!isActive() || replaceTarget == null) return;
            try {
                String id = UUID.randomUUID().toString().substring(0, 8);
                Uri maskUri = saveBitmap(decodeMask(result.getMask()), "cutout_mask_" + id, false);
                Uri orgUri = saveBitmap(source, "org_image_" + id, true);
                ReplaceImageHandler.startReplaceCutout(this, replaceTarget, maskUri, orgUri);
            } catch (IOException e) {
                onReplaceFailed();
            }
        }, error -> {
            removeRequest(holder[0]);
            if (isActive()) onReplaceFailed();
        });
        // 15 s timeout, one retry, and a multiplier of 1.0, so the retry waits as long as the
        // first try.
        holder[0].setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        // Listed before it is queued, so isBusy and onDestroy see it from the start.
        addRequest(holder[0]);
        NetworkQueueManager.getInstance().enqueueWithAuth(this, holder[0]);
    }

    /** The foreground cut-out without review: the mask applied to the photo as it is. */
    public void replaceForegroundDirectly(Uri maskUri, Uri orgUri) {
        ImageMaterial target = replaceTarget;
        try {
            Bitmap original = ImageUtil.loadBitmap(orgUri);
            // The mask is scaled to the photo's size so the two line up pixel for pixel.
            Bitmap mask = loadScaledBitmap(maskUri, original.getWidth(), original.getHeight());
            if (target != null) {
                target.setCutoutData(maskUri, orgUri, null);
                setCutoutSources(original, mask, orgUri, maskUri);
                updateMaterialBitmap(applyMask(original, mask), target, true);
            }
            // Runs with or without a target, so the replace always ends.
            finishReplace();
        } catch (IOException e) {
            onReplaceFailed();
        }
    }

    // ---- reshape (ImageEditor of BGEditImageReshapePanelView) ----

    private void openReshapePanel() {
        if (!(getSelectedMaterial() instanceof ImageMaterial)) return;
        reshapePanel.bindEditor(this);
        reshapePanel.beginSession();
        mainPanel.setVisibility(View.GONE);
        reshapePanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPanelStateChanged() {
        canvas.redraw();
    }

    @Override
    public void closeActivePanel() {
        reshapePanel.cancelSession();
        reshapePanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
    }

    public interface CanvasColorCallback {
        void onColorPicked(int color);
    }

    /** The next tap on the canvas reports the colour of the board under the finger (the palette's eyedropper). */
    public void pickColorFromCanvas(CanvasColorCallback callback) {
        canvas.setOnTouchListener((v, event) -> {
            // Down and move events are consumed too, so the tap never reaches the canvas's own
            // handling; only the lift picks.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            // One-shot: the listener removes itself before reporting.
            canvas.setOnTouchListener(null);
            callback.onColorPicked(colorAt(canvas.screenToBoard(event.getX(), event.getY())));
            return true;
        });
    }

    /** The board as drawn, layers in place, sampled at a board point (origin at the centre, y up). */
    private int colorAt(PointF point) {
        // A full export on each pick, so the colour includes every layer under the finger.
        Bitmap board = canvas.exportBitmap(canvas.getDrawBoardWidth(), canvas.getDrawBoardHeight());
        // With no export, the result is 0, transparent black.
        if (board == null) return 0;
        // Board points have their origin at the centre with y up. The point is shifted and
        // flipped, then clamped to the bitmap. On a 1080x1080 board, (0,0) is pixel (540,540) and
        // (0,540) is pixel (540,0).
        int px = Math.max(0, Math.min(board.getWidth() - 1, (int) (point.x + board.getWidth() / 2f)));
        int py = Math.max(0, Math.min(board.getHeight() - 1, (int) (board.getHeight() / 2f - point.y)));
        return board.getPixel(px, py);
    }
}
