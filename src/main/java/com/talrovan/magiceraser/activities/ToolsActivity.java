/*
 * Hosts the object-removal editor: it loads the image whose Uri arrives as an intent extra into a
 * DoodleCanvas, lets the user mark regions with brush, lasso, smart-tap or eraser tools, and sends
 * the image with its mask to remote inpainting or segmentation requests. Before either request can
 * run, the image must be uploaded by cacheImageKey, whose returned id is stored in imageKeys.
 * pendingAction records what to do when that upload finishes, so a tap made while it is still in
 * flight is carried out afterwards. Each mask change made here is pushed onto a History of
 * image-mask pairs that drives undo, redo and the hold-to-compare button. Comparing the mask with
 * originalMask chooses whether the process or the save action is shown, and a pulsing canvas plus
 * a clickable overlay mark a running request until stopProcessing ends them.
 */
package com.talrovan.magiceraser.activities;

import android.Manifest;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.talrovan.magiceraser.MainApplication;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.views.DoodleCanvas;
import com.android.volley.DefaultRetryPolicy;
import com.google.android.material.slider.Slider;

import app.generate.SaveBottomSheet;
import callbacks.InpaintErrorListener;
import callbacks.InpaintResponseListener;
import callbacks.SegmentationErrorListener;
import callbacks.SegmentationResponseListener;
import com.talrovan.magiceraser.models.History;
import com.talrovan.magiceraser.models.HistoryItem;
import com.talrovan.magiceraser.services.InpaintRequest;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.services.SegmentTask;
import com.talrovan.magiceraser.services.UploadTask;
import com.talrovan.magiceraser.utils.BackPressHandler;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.PermissionRequestListener;
import com.talrovan.magiceraser.utils.ToastUtil;

import android.graphics.Point;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public class ToolsActivity extends AppCompatActivity {

    public static final int DEFAULT_ZERO = 0;
    /**
     * Tool ids are passed straight to DoodleCanvas.setMode and stored under last_tool, so their
     * values must match the canvas modes and stay stable, or a stored preference would restore the
     * wrong tool.
     */
    private static final int TOOL_BRUSH = 0;
    private static final int TOOL_LASSO = 1;
    private static final int TOOL_SMART = 2;
    private static final int TOOL_ERASER = 3;
    // Values of pendingAction: what to do once the image key is known
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CACHE_KEY = 1;
    private static final int ACTION_REMOVE_OBJ = 2;
    private static final int ACTION_SMART_SELECT = 3;
    /**
     * Initial timeout in milliseconds for every request sent here; with one retry and a backoff
     * multiplier of 1, Volley's retry waits 15000 + 15000 × 1 = 30000 ms.
     */
    private static final int REQUEST_RES_FAIL_TIMEOUT = 15000;
    /**
     * Request codes told apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_TO_OPEN_IMAGE_PICKER = 0;
    private static final int REQUEST_STORAGE_PERMISSION_TO_SAVE_IMAGE = 1;
    /**
     * Intent extra name under which onCreate reads the image Uri.
     */
    private static final String PARAM_KEY = "data";
    private static final String BUNDLE_IMAGE_URI_KEY = "imageUri";
    public DoodleCanvas doodleCanvas;
    public ImageButton undoButton, redoButton, compareButton;
    public TextView processText, saveText;
    public Slider brushSizeSlider;
    public TextView brushSizeText;
    public LinearLayout sizeLayout, brushLayout, lassoLayout, smartLayout, eraserLayout, clearLayout;
    public ImageView brushIcon, lassoIcon, smartIcon, eraserIcon;
    public TextView brushLabel, lassoLabel, smartLabel, eraserLabel;
    public MainApplication mainApplication;
    public View overlayView;
    /**
     * Snapshot of the mask taken right after createMaskBuffers at load; sameAs tests against it
     * decide whether any selection exists.
     */
    public Bitmap originalMask;
    public History<HistoryItem> history;
    /**
     * Upload ids per bitmap; inpainting and segmentation look up the key for the bitmap the canvas
     * shows now, and a missing entry means cacheImageKey must run first.
     */
    public HashMap<Bitmap, String> imageKeys;

    public ObjectAnimator pulseAnimator;
    /**
     * Holds one of the ACTION_ values; the upload callback reads it to decide what to do next.
     */
    public int pendingAction;
    /**
     * Last smart-select point from the canvas, used both as the segmentation point and as pixel
     * coordinates into each mask layer, so it must lie inside those layers' bounds.
     */
    public int tapX, tapY;
    /**
     * Candidate object masks scanned by applyTapSelection.
     */
    public Bitmap[] maskLayers;

    /**
     * Every icon and label is first reset to white and then only the chosen one is tinted, so
     * exactly one stays highlighted for a known id; an unknown id leaves all four white and the
     * size row unchanged. The size row is shown only for brush and eraser, the stroke-based tools.
     */
    public final void selectTool(int tool) {
        doodleCanvas.setMode(tool);

        int unselectedTint = getResources().getColor(android.R.color.white);
        int selectedTint = getResources().getColor(R.color.primary);

        brushIcon.setColorFilter(unselectedTint);
        lassoIcon.setColorFilter(unselectedTint);
        smartIcon.setColorFilter(unselectedTint);
        eraserIcon.setColorFilter(unselectedTint);
        brushLabel.setTextColor(unselectedTint);
        lassoLabel.setTextColor(unselectedTint);
        smartLabel.setTextColor(unselectedTint);
        eraserLabel.setTextColor(unselectedTint);

        switch (tool) {
            case TOOL_BRUSH:
                brushIcon.setColorFilter(selectedTint);
                brushLabel.setTextColor(selectedTint);
                sizeLayout.setVisibility(View.VISIBLE);
                break;
            case TOOL_LASSO:
                lassoIcon.setColorFilter(selectedTint);
                lassoLabel.setTextColor(selectedTint);
                sizeLayout.setVisibility(View.GONE);
                break;
            case TOOL_SMART:
                smartIcon.setColorFilter(selectedTint);
                smartLabel.setTextColor(selectedTint);
                sizeLayout.setVisibility(View.GONE);
                break;
            case TOOL_ERASER:
                eraserIcon.setColorFilter(selectedTint);
                eraserLabel.setTextColor(selectedTint);
                sizeLayout.setVisibility(View.VISIBLE);
                break;
        }

        // The eraser is never restored as the starting tool
        if (tool == TOOL_BRUSH || tool == TOOL_LASSO || tool == TOOL_SMART) {
            mainApplication.preferences.edit().putInt("last_tool", tool).apply();
        }
    }

    /**
     * Uploads the current image (passing 960 and 95 to UploadTask) and files the returned id. On
     * success it runs whichever request pendingAction names, leaving pendingAction unchanged, or
     * else resets it to ACTION_NONE; on failure it shows an error and stops the busy state only if
     * a user action was waiting, and resets pendingAction in both failure cases.
     */
    public final void cacheImageKey() {
        Bitmap bitmap = doodleCanvas.getImageBitmap();
        UploadTask imageRequest = new UploadTask(bitmap, 960, 95,
                response -> {
                    String key = response.getId();
                    // Filed under the bitmap captured before the upload, not whatever the canvas
                    // shows when the response arrives, so the key stays tied to the pixels
                    // actually sent.
                    imageKeys.put(bitmap, key);
                    if (pendingAction == ACTION_REMOVE_OBJ) {
                        requestInpainting(this);
                    } else if (pendingAction == ACTION_SMART_SELECT) {
                        requestSegmentation(this);
                    } else {
                        pendingAction = ACTION_NONE;
                    }
                },
                error -> {
                    if (pendingAction == ACTION_REMOVE_OBJ || pendingAction == ACTION_SMART_SELECT) {
                        ToastUtil.showErrorToast(R.string.request_error);
                        stopProcessing(this);
                    }
                    pendingAction = ACTION_NONE;
                });

        // The same timeout and retry policy is used for all three request types.
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_RES_FAIL_TIMEOUT, 1, 1f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this, imageRequest);
    }

    /**
     * An enabled button is made visible at full opacity; a disabled one only gets the disabled
     * background and 0.4 alpha with its visibility untouched, which is why the click handlers
     * recheck the history themselves.
     */
    public final void updateHistoryButtons() {
        if (history.canUndo()) {
            undoButton.setBackgroundResource(R.drawable.btn_dark);
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setAlpha(1.0f);
        } else {
            undoButton.setBackgroundResource(R.drawable.btn_disabled);
            undoButton.setAlpha(0.4f);
        }

        if (history.redoStack.size() > 0) {
            redoButton.setBackgroundResource(R.drawable.btn_dark);
            redoButton.setVisibility(View.VISIBLE);
            redoButton.setAlpha(1.0f);
        } else {
            redoButton.setBackgroundResource(R.drawable.btn_disabled);
            redoButton.setAlpha(0.4f);
        }

        // Compared by reference: compare is enabled once the canvas holds a different Bitmap
        // object than the initial one, so mask-only edits leave it disabled.
        if (doodleCanvas.getImageBitmap() != history.initial.image) {
            compareButton.setBackgroundResource(R.drawable.btn_dark);
            compareButton.setVisibility(View.VISIBLE);
            compareButton.setAlpha(1.0f);
        } else {
            compareButton.setBackgroundResource(R.drawable.btn_disabled);
            compareButton.setAlpha(0.4f);
        }
    }

    /**
     * Writes only the canvas image as a JPEG, not the mask. On success it hides the save action
     * and opens the share sheet with the new Uri; callers must already hold storage permission
     * where it is needed.
     */
    public final void saveImage() {
        try {
            Uri uri = ImageUtil.saveToGallery(doodleCanvas.getImageBitmap(), Bitmap.CompressFormat.JPEG);
            saveText.setVisibility(View.GONE);

            SaveBottomSheet.newInstance(uri, "image/jpeg", ToolsActivity.class.getSimpleName())
                    .show(getSupportFragmentManager(), "SaveBottomSheet");
        } catch (IOException e) {
            ToastUtil.showErrorToast(R.string.remove_save_failed);
        }
    }

    /**
     * Sends the image, its cached key and the current mask. Callers ensure the imageKeys lookup
     * succeeds first, as the process button and cacheImageKey both do; replies go to listener
     * objects that receive this activity.
     */
    public static void requestInpainting(ToolsActivity toolsActivity) {
        Bitmap bitmap = toolsActivity.doodleCanvas.getImageBitmap();
        Bitmap mask = toolsActivity.doodleCanvas.getMaskBitmap();

        String key = toolsActivity.imageKeys.get(bitmap);

        InpaintRequest maskedImageRequest = new InpaintRequest(key, bitmap, mask, false,
                new InpaintResponseListener(toolsActivity),
                new InpaintErrorListener(toolsActivity));

        maskedImageRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_RES_FAIL_TIMEOUT, 1, 1f));
        NetworkQueueManager.getInstance().enqueueWithAuth(toolsActivity, maskedImageRequest);
    }

    /**
     * Asks for object masks at the single point tapX, tapY, with the same key precondition as
     * requestInpainting.
     */
    public static void requestSegmentation(ToolsActivity toolsActivity) {
        Bitmap bitmap = toolsActivity.doodleCanvas.getImageBitmap();

        String key = toolsActivity.imageKeys.get(bitmap);

        SegmentTask segmentationRequest = new SegmentTask(key, bitmap,
                Collections.singletonList(new Point(toolsActivity.tapX, toolsActivity.tapY)),
                new SegmentationResponseListener(toolsActivity),
                new SegmentationErrorListener(toolsActivity));

        segmentationRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_RES_FAIL_TIMEOUT, 1, 1f));
        NetworkQueueManager.getInstance().enqueueWithAuth(toolsActivity, segmentationRequest);
    }

    /**
     * end() jumps the animator to its last keyframe, alpha 1.0, so the canvas returns to full
     * opacity instead of freezing mid-pulse; the overlay then stops being clickable.
     */
    public static void stopProcessing(ToolsActivity toolsActivity) {
        if (toolsActivity.pulseAnimator.isRunning()) {
            toolsActivity.pulseAnimator.end();
        }
        toolsActivity.overlayView.setClickable(false);
    }

    // Adds the first segmented object covering the tapped point to the mask
    public static void applyTapSelection(ToolsActivity toolsActivity) {
        // Layers are tried in array order and the first with non-zero alpha at the tap wins, so
        // for two overlapping objects only the earlier layer is added. If no layer covers the
        // point, or the array is empty, the mask is untouched and a toast is shown.
        for (Bitmap layer : toolsActivity.maskLayers) {
            if (Color.alpha(layer.getPixel(toolsActivity.tapX, toolsActivity.tapY)) > 0) {
                Bitmap maskBitmap = toolsActivity.doodleCanvas.getMaskBitmap();
                // A Canvas can only draw into a mutable bitmap, so a mutable copy is drawn on and
                // then replaces the canvas's mask object.
                Bitmap mutableMask = maskBitmap.copy(maskBitmap.getConfig(), true);

                Canvas canvas = new Canvas(mutableMask);
                // Drawn with no Paint at offset 0,0, so the layer is composited over the existing
                // mask and earlier strokes and selections are kept.
                canvas.drawBitmap(layer, 0, 0, null);

                toolsActivity.doodleCanvas.setMaskBitmap(mutableMask);
                toolsActivity.doodleCanvas.invalidate();

                // A mask still equal to the load-time mask means nothing is selected, so save is
                // offered instead of process.
                if (mutableMask.sameAs(toolsActivity.originalMask)) {
                    toolsActivity.processText.setVisibility(View.GONE);
                    toolsActivity.saveText.setVisibility(View.VISIBLE);
                } else {
                    toolsActivity.processText.setVisibility(View.VISIBLE);
                    toolsActivity.saveText.setVisibility(View.GONE);
                }

                // Pushed after the mask is set so the history top matches the canvas; the mask is
                // stored via createBitmap rather than as the live canvas object.
                toolsActivity.history.push(new HistoryItem(toolsActivity.doodleCanvas.getImageBitmap(),
                        Bitmap.createBitmap(toolsActivity.doodleCanvas.getMaskBitmap())));
                toolsActivity.updateHistoryButtons();
                return;
            }
        }

        ToastUtil.showToast(R.string.object_not_detected);
    }

    /**
     * Order matters here: views are found before selectTool uses them, the image loads before the
     * brush size reads its width, and history and originalMask exist before any listener is
     * registered.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tools);

        Toolbar toolbar = findViewById(R.id.tt_action_bar);
        setSupportActionBar(toolbar);
        // The stock back arrow is tinted white with SRC_ATOP before it becomes the up indicator.
        Drawable upArrow = getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        doodleCanvas = findViewById(R.id.dc_marker);
        undoButton = findViewById(R.id.ib_undo);
        redoButton = findViewById(R.id.ib_redo);
        compareButton = findViewById(R.id.ib_compare);
        processText = findViewById(R.id.tv_process);
        saveText = findViewById(R.id.tv_save);
        brushSizeSlider = findViewById(R.id.sl_brush_size);
        brushSizeText = findViewById(R.id.tx_brush_size);
        sizeLayout = findViewById(R.id.ll_size);
        brushLayout = findViewById(R.id.ll_brush);
        lassoLayout = findViewById(R.id.ll_lasso);
        smartLayout = findViewById(R.id.ll_smart);
        eraserLayout = findViewById(R.id.ll_eraser);
        clearLayout = findViewById(R.id.ll_clear);
        brushIcon = findViewById(R.id.iv_brush);
        lassoIcon = findViewById(R.id.iv_lasso);
        smartIcon = findViewById(R.id.iv_smart);
        eraserIcon = findViewById(R.id.iv_eraser);
        brushLabel = findViewById(R.id.tv_brush);
        lassoLabel = findViewById(R.id.tv_lasso);
        smartLabel = findViewById(R.id.tv_smart);
        eraserLabel = findViewById(R.id.tv_eraser);
        overlayView = findViewById(R.id.vw_overlay);

        mainApplication = (MainApplication) getApplication();

        // Falls back to the brush when nothing is stored; since the eraser is never stored, only
        // brush, lasso or smart can come back.
        int lastTool = mainApplication.preferences.getInt("last_tool", TOOL_BRUSH);
        selectTool(lastTool);

        Intent intent = getIntent();
        try {
            Uri intentData = intent.getParcelableExtra(PARAM_KEY);
            Bitmap bitmap = ImageUtil.loadBitmap(intentData);
            doodleCanvas.setImageBitmap(bitmap);
            doodleCanvas.createMaskBuffers();
            doodleCanvas.invalidate();
            // The mask as it is at load becomes the baseline for every nothing-selected test.
            originalMask = Bitmap.createBitmap(doodleCanvas.getMaskBitmap());

            imageKeys = new HashMap<>();
            // The history starts with the unedited image and a mask copy; history.initial is what
            // the compare button shows.
            HistoryItem initialItem = new HistoryItem(bitmap, Bitmap.createBitmap(originalMask));
            history = new History<>(initialItem);
            // Set before uploading so that a process or smart-select tap during the upload only
            // retargets pendingAction rather than starting a second upload.
            pendingAction = ACTION_CACHE_KEY;
            cacheImageKey();
        } catch (IOException ignored) {
            ToastUtil.showToast(R.string.image_is_corrupted_or_in_unsupported_format);
            finish();
            // Returning here matters: the code below reads the canvas image, which was never set.
            return;
        }

        // Brush size is relative to an 800 px wide image
        float initialBrushSize = (float) doodleCanvas.getImageBitmap().getWidth()
                * brushSizeSlider.getValue() / 800.0f;
        // For example, a 1600 px wide image with slider value 30 gives 1600 × 30 / 800 = 60 px, so
        // strokes cover the same share of the image at any resolution.
        doodleCanvas.setStrokeWidth(initialBrushSize);

        doodleCanvas.setOnDrawListener(new DoodleCanvas.DrawListener() {
            @Override
            public void onDrawEnd(Bitmap mask) {
                // Each finished stroke becomes an undo step
                if (doodleCanvas.getMaskBitmap().sameAs(originalMask)) {
                    // Process is offered only while the mask differs from the baseline; a mask
                    // brought back to the baseline shows save again.
                    processText.setVisibility(View.GONE);
                    saveText.setVisibility(View.VISIBLE);
                } else {
                    processText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.GONE);
                }

                history.push(new HistoryItem(
                        doodleCanvas.getImageBitmap(), Bitmap.createBitmap(doodleCanvas.getMaskBitmap())));
                updateHistoryButtons();
            }
        });

        // The busy state starts at once. Then the handler either waits on an upload already in
        // flight, uploads first when the current bitmap has no key, or segments straight away; in
        // all three branches pendingAction ends as ACTION_SMART_SELECT, which the upload callback
        // reads.
        doodleCanvas.setOnSmartSelectListener(new DoodleCanvas.SmartSelectListener() {
            @Override
            public void onSmartSelect(int x, int y) {
                tapX = x;
                tapY = y;
                overlayView.setClickable(true);
                if (!pulseAnimator.isRunning()) {
                    pulseAnimator.start();
                }

                // The initial upload still running will dispatch segmentation itself when it
                // returns.
                if (pendingAction == ACTION_CACHE_KEY) {
                    pendingAction = ACTION_SMART_SELECT;
                } else {
                    Bitmap currentBuffer = doodleCanvas.getImageBitmap();
                    String key = imageKeys.get(currentBuffer);

                    if (key == null) {
                        pendingAction = ACTION_SMART_SELECT;
                        cacheImageKey();
                    } else {
                        pendingAction = ACTION_SMART_SELECT;
                        requestSegmentation(ToolsActivity.this);
                    }
                }
            }
        });

        // Moves the newest step to the front of redoStack and shows the one beneath it: undo
        // holding [A, B, C] ends as [A, B] with redo [C], showing B. getLast throws on an empty
        // deque, so canUndo must only be true while at least two steps remain.
        undoButton.setOnClickListener(v -> {
            if (history.canUndo()) {
                history.redoStack.addFirst(history.undoStack.pollLast());
                HistoryItem topItem = history.undoStack.getLast();
                doodleCanvas.setImageBitmap(topItem.image);
                // The canvas gets a createBitmap of the stored mask rather than the stored object
                // itself; redo and compare do the same.
                doodleCanvas.setMaskBitmap(Bitmap.createBitmap(topItem.mask));
                doodleCanvas.invalidate();

                updateHistoryButtons();

                // Process or save is chosen from the restored mask against the baseline, as after
                // a stroke.
                if (topItem.mask.sameAs(originalMask)) {
                    processText.setVisibility(View.GONE);
                    saveText.setVisibility(View.VISIBLE);
                } else {
                    processText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.GONE);
                }
            }
        });

        // Reverse of undo: the first redo item, the most recently undone one, goes back on top, so
        // from [A, B] with redo [C] a redo restores [A, B, C] and shows C.
        redoButton.setOnClickListener(v -> {
            boolean isRedoable = history.redoStack.size() > 0;
            if (isRedoable) {
                HistoryItem nextItem = history.redoStack.pollFirst();
                history.undoStack.add(nextItem);
                doodleCanvas.setImageBitmap(nextItem.image);
                doodleCanvas.setMaskBitmap(Bitmap.createBitmap(nextItem.mask));
                doodleCanvas.invalidate();

                updateHistoryButtons();

                if (nextItem.mask.sameAs(originalMask)) {
                    processText.setVisibility(View.GONE);
                    saveText.setVisibility(View.VISIBLE);
                } else {
                    processText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.GONE);
                }
            }
        });

        // Holding the button shows the original image, releasing shows the current state again
        compareButton.setOnTouchListener((v, event) -> {
            // Only swaps when the canvas holds a different image object; with mask-only edits a
            // press shows no change.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Bitmap currentBuffer = doodleCanvas.getImageBitmap();
                Bitmap previousBuffer = history.initial.image;
                if (currentBuffer != previousBuffer) {
                    doodleCanvas.setImageBitmap(previousBuffer);
                    doodleCanvas.setMaskBitmap(Bitmap.createBitmap(history.initial.mask));
                    doodleCanvas.invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release the top of the history is restored whether or not the press swapped
                // anything.
                doodleCanvas.setImageBitmap(history.current().image);
                doodleCanvas.setMaskBitmap(Bitmap.createBitmap(history.current().mask));
                doodleCanvas.invalidate();
            }

            // Returning false lets the button's own touch handling run; the clickable button then
            // claims the gesture, so this listener still receives ACTION_UP.
            return false;
        });

        processText.setOnClickListener(v -> {
            // The overlay stays clickable for the whole request; stopProcessing clears it.
            overlayView.setClickable(true);

            // Interstitial on every seventh request; the count only advances once the ad could be shown
            if (!(Boolean) mainApplication.premiumManager.isPremium.getValue()) {
                // For example, a stored 6 gives 7: if an ad is ready it shows and 7 is saved,
                // otherwise 6 stays and the next tap tries again; a stored 7 gives 8, saved
                // without an ad.
                int requestCount = mainApplication.preferences.getInt("ad_request_count", 0);
                int desiredRequestCount = (requestCount + 1);
                if ((desiredRequestCount % 7) == 0) {
                    if (Appodeal.canShow(Appodeal.INTERSTITIAL)) {
                        Appodeal.show(this, Appodeal.INTERSTITIAL);
                        mainApplication.preferences.edit().putInt(
                                "ad_request_count", desiredRequestCount).apply();
                    }
                } else {
                    mainApplication.preferences.edit().putInt(
                            "ad_request_count", desiredRequestCount).apply();
                }
            }

            if (!pulseAnimator.isRunning()) {
                pulseAnimator.start();
            }

            // Same three-way dispatch as smart select, ending with pendingAction as
            // ACTION_REMOVE_OBJ.
            Bitmap currentBuffer = doodleCanvas.getImageBitmap();
            if (pendingAction == ACTION_CACHE_KEY) {
                pendingAction = ACTION_REMOVE_OBJ;
            } else {
                String key = imageKeys.get(currentBuffer);

                if (key == null) {
                    pendingAction = ACTION_REMOVE_OBJ;
                    cacheImageKey();
                } else {
                    pendingAction = ACTION_REMOVE_OBJ;
                    requestInpainting(this);
                }
            }
        });

        saveText.setOnClickListener(v -> {
            boolean shouldSave = true;

            // Storage permission is checked only on API 23 to 28; other versions save immediately.
            boolean needPermission = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
            if (needPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the dialog's listener takes over; otherwise the system
                // prompt is raised and saving resumes in onRequestPermissionsResult under
                // REQUEST_STORAGE_PERMISSION_TO_SAVE_IMAGE.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shouldSave = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.permission_required);
                    builder.setMessage(R.string.storage_permission_needed_to_save_image);
                    DialogInterface.OnClickListener listener = new PermissionRequestListener(this);
                    builder.setPositiveButton(android.R.string.yes, listener);
                    builder.create().show();
                } else {
                    shouldSave = false;

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION_TO_SAVE_IMAGE);
                }
            }

            if (shouldSave) {
                saveImage();
            }
        });

        brushSizeSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public final void onValueChange(Slider slider, float value, boolean fromUser) {
                // Shows the value with no decimals, so 25.6 displays as 26; fromUser is ignored,
                // so programmatic changes rescale too.
                brushSizeText.setText(String.format("%.0f", value));

                // Same 800 px rule as in onCreate, recomputed from the current image width.
                float brushSize = (float) doodleCanvas.getImageBitmap().getWidth() * value / 800.0f;
                doodleCanvas.setStrokeWidth(brushSize);
            }
        });

        // Each tool row just calls selectTool, which also persists the choice.
        brushLayout.setOnClickListener(v -> selectTool(TOOL_BRUSH));

        lassoLayout.setOnClickListener(v -> selectTool(TOOL_LASSO));

        smartLayout.setOnClickListener(v -> selectTool(TOOL_SMART));

        eraserLayout.setOnClickListener(v -> selectTool(TOOL_ERASER));

        clearLayout.setOnClickListener(v -> {
            // Acts only when a selection exists, so repeated taps push no duplicate history steps.
            boolean isDefaultMask = doodleCanvas.getMaskBitmap().sameAs(originalMask);
            if (!isDefaultMask) {
                doodleCanvas.createMaskBuffers();
                doodleCanvas.invalidate();

                // createMaskBuffers rebuilds the mask as at load, so save is shown without testing
                // the mask again.
                processText.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);

                history.push(new HistoryItem(
                        doodleCanvas.getImageBitmap(), Bitmap.createBitmap(doodleCanvas.getMaskBitmap())));
                updateHistoryButtons();
            }
        });

        // Alpha dips from 1.0 to 0.4 at mid-cycle and back to 1.0 within each second, repeating
        // until stopProcessing; both ends being 1.0 is what makes ending the pulse leave the
        // canvas opaque.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(
                "alpha",
                Keyframe.ofFloat(0.0f, 1.0f),
                Keyframe.ofFloat(0.5f, 0.4f),
                Keyframe.ofFloat(1.0f, 1.0f));
        // Created last; the listeners that start it only run on later user events.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(doodleCanvas, alpha);
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tools, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow goes through the same handler as the system back button.
            case android.R.id.home:
                BackPressHandler.handle(this);
                return true;
            // Help opens the tutorial on top of this screen, leaving the editor state in place.
            case R.id.help:
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_TO_OPEN_IMAGE_PICKER:
                // An empty grantResults array counts as denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, GalleryActivity.class);
                    // The editor finishes before the gallery starts, so it is not left in the back
                    // stack behind it.
                    finish();
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(R.string.storage_permission_needed_to_select_image);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_TO_SAVE_IMAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                } else {
                    ToastUtil.showToast(R.string.storage_permission_needed_to_save_image);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back goes through BackPressHandler, the same path as the toolbar up arrow, and the
        // default back behavior is not called.
        BackPressHandler.handle(this);
    }
}
