/*
 * Hosts the background-cutout editor. It reads an original image URI, a mask URI and an image id
 * from the launching intent, loads the bitmaps on a background thread through BitmapLoadTask, and
 * lets the user edit the mask on a BGCutoutCanvas. Manual mode maps the remove and restore buttons
 * to REMOVE/RESTORE brush tools, while AI mode maps them to NEGATIVE/POSITIVE hint strokes.
 * startCutout sends those hints to HintRegionsTask, or first re-uploads the image when no image id
 * is known. Each finished manual stroke pushes a mask snapshot onto history, whose undo and redo
 * stacks drive the toolbar buttons, and Next returns the edited mask as the activity result.
 */
package com.talrovan.magiceraser.activities;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.talrovan.magiceraser.models.History;
import com.talrovan.magiceraser.models.HistoryItem;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.services.UploadRequest;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.AppPreferences;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.talrovan.magiceraser.views.DoodleCanvas;
import com.talrovan.magiceraser.views.editbackground.BGCutoutCanvas;
import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import cutout.BitmapLoadTask;
import cutout.HintRegionsTask;
import cutout.HintRunnable;
import cutout.HintStrokeListener;
import cutout.OverlayTutorClickListener;
import cutout.ReuploadSuccessListener;
import cutout.UploadErrorListener;

import com.talrovan.magiceraser.R;

/**
 * Views and editing state are public fields. The task and listener objects built in onCreate and
 * startCutout are constructed with this activity, so they can reach them.
 */
public class BGCutoutActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE_INDEX = 0;
    public BGCutoutCanvas cutoutCanvas;
    public TextView backText;
    public ImageButton undoButton, redoButton, compareButton;
    public TextView nextText;
    public Toolbar toolbar;
    public SeekBar brushSizeBar;
    public TextView brushSizeText;
    public Bitmap previewBitmap;
    public LinearLayout aiAssistedButton;
    public ImageView aiModeIcon;
    public TextView aiModeText;
    public LinearLayout manualButton;
    public ImageView manualModeIcon;
    public TextView manualModeText;
    public LinearLayout sizeLayout;
    /**
     * False means manual mode. It decides whether the remove/restore buttons pick brush tools or
     * hint modes, and whether startCutout does any work.
     */
    public boolean aiMode = false;
    public LinearLayout restoreLayout;
    public LinearLayout removeLayout;
    public LinearLayout itemsLayout;
    public LinearLayout buttonsLayout;
    public TextView restoreText;
    public TextView removeText;
    public ImageView restoreIcon;
    public ImageView removeIcon;
    public ImageView resetIcon;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public View overlayView;
    public ObjectAnimator pulseAnimator;
    /**
     * Last manual tool chosen. setAiMode(false) falls back to it when neither tool frame is
     * selected, and onPause saves it by enum name.
     */
    public BGCutoutCanvas.ToolMode manualTool = BGCutoutCanvas.ToolMode.REMOVE;
    /**
     * Last non-NONE hint mode. updateHintMode never stores NONE here, so switching back to AI mode
     * reuses the previous hint direction.
     */
    public BGCutoutCanvas.HintMode aiHint = BGCutoutCanvas.HintMode.NEGATIVE;
    public Bitmap resultBitmap;
    /**
     * Set by showHistoryMask. startCutout does nothing in AI mode while it is null.
     */
    public Bitmap maskBitmap;
    public View actionBarView;
    /**
     * A null or empty id makes startCutout re-upload reuploadBitmap instead of running the hint
     * task.
     */
    public String imageId;
    public Bitmap imageBitmap;
    /**
     * Holds undoStack and redoStack of HistoryItem. It stays null until loading assigns it, which
     * is why onPause and the undo/redo listeners check for null.
     */
    public History<HistoryItem> history;
    public boolean firstStartRemoveBackground = false;
    /**
     * Read when the activity object is constructed, before onCreate runs. onCreate clears the
     * preference after showing the tutorial.
     */
    public final boolean firstStartFlag = AppPreferences.getInstance().isFirstStartRemoveBackground();
    public TextView tutorText;
    public View overlayTutorView;
    public FrameLayout removeFrame;
    public FrameLayout restoreFrame;
    /**
     * Handler on which hintRunnable is expected to be pending; startCutout cancels it there.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Bitmap originalBitmap;
    public Bitmap cutoutBitmap;
    public HintRunnable hintRunnable;
    /**
     * Image sent by reuploadImage. Without it a re-upload silently does nothing.
     */
    public Bitmap reuploadBitmap;

    /**
     * Marks the frame selected and tints its icon and label with the given colour. This is the
     * only place a tool frame becomes selected, and setAiMode later reads that selection.
     */
    public final void highlightToolButton(FrameLayout frame, ImageView icon, TextView text, int color) {
        frame.setSelected(true);
        icon.setColorFilter(color);
        text.setTextColor(color);
    }

    /**
     * The isRunning check keeps a repeated call from restarting the cycle from its first keyframe.
     * The overlay is made clickable for as long as the canvas pulses.
     */
    public final void startPulseAnimation() {
        overlayView.setClickable(true);
        if (!pulseAnimator.isRunning()) {
            pulseAnimator.start();
        }
    }

    /**
     * end() jumps to the final keyframe, where alpha is 1, so the canvas is left fully opaque
     * rather than frozen mid-fade.
     */
    public final void stopPulseAnimation() {
        if (pulseAnimator.isRunning()) {
            pulseAnimator.end();
        }
        overlayView.setClickable(false);

    }

    /**
     * Tier string sent to the hint task or upload: "pro" for pro users, otherwise "free".
     */
    public final void startCutout() {
        String mode = ProStatus.isPro() == true ? "pro" : "free";

        // Outside AI mode, or before any mask exists, the call only stops the pulse.
        if (aiMode && maskBitmap != null) {
            // Without a server-side image id the image is uploaded again, and the method returns
            // before any hint processing.
            if (imageId == null || imageId.isEmpty()) {
                stopPulseAnimation();
                reuploadImage(mode);
                return;
            }

            // A null canvas returns without stopping the pulse.
            if (cutoutCanvas == null) {
                return;
            }

            // Cancels a pending hintRunnable so it cannot fire again while this run is in flight.
            if (hintRunnable != null) {
                mainHandler.removeCallbacks(hintRunnable);
            }

            // Each call builds its own single-thread executor and hands it to the task together
            // with this activity.
            Executor executor = Executors.newSingleThreadExecutor();
            HintRegionsTask cutoutTask = new HintRegionsTask(this, executor, mode, 5);
            executor.execute(cutoutTask);
        } else {
            stopPulseAnimation();
        }
    }

    /**
     * Clears both the canvas tool and the hint mode to NONE before applying the new mode, so
     * strokes cannot land in the old mode while the UI is updated. whiteColor and activeColor both
     * resolve to R.color.background, and grayColor and iconColor both to
     * R.color.text_icon_inactive.
     */
    public final void setAiMode(boolean on) {
        aiMode = on;
        cutoutCanvas.setMode(BGCutoutCanvas.ToolMode.NONE);
        cutoutCanvas.setHintDrawingMode(BGCutoutCanvas.HintMode.NONE);

        int whiteColor = getResources().getColor(R.color.background);
        int grayColor = getResources().getColor(R.color.text_icon_inactive);
        int activeColor = getResources().getColor(R.color.background);
        int iconColor = getResources().getColor(R.color.text_icon_inactive);

        // Reset màu mặc định
        manualButton.setSelected(false);
        manualModeIcon.setColorFilter(iconColor);
        manualModeText.setTextColor(grayColor);

        aiAssistedButton.setSelected(false);
        aiModeIcon.setColorFilter(iconColor);
        aiModeText.setTextColor(grayColor);

        if (aiMode) {
            // Bật AI assisted
            aiAssistedButton.setSelected(true);
            aiModeIcon.setColorFilter(activeColor);
            aiModeText.setTextColor(whiteColor);
            sizeLayout.setVisibility(View.VISIBLE);

            // Khôi phục chế độ hint nếu có
            if (restoreFrame.isSelected()) {
                cutoutCanvas.setHintDrawingMode(BGCutoutCanvas.HintMode.POSITIVE);
                updateHintMode(BGCutoutCanvas.HintMode.POSITIVE);
            } else if (removeFrame.isSelected()) {
                cutoutCanvas.setHintDrawingMode(BGCutoutCanvas.HintMode.NEGATIVE);
                updateHintMode(BGCutoutCanvas.HintMode.NEGATIVE);
            } else {
                cutoutCanvas.setHintDrawingMode(aiHint);
                updateHintMode(aiHint);
            }

        } else {
            // Bật Manual
            manualButton.setSelected(true);
            manualModeIcon.setColorFilter(activeColor);
            manualModeText.setTextColor(whiteColor);
            sizeLayout.setVisibility(View.VISIBLE);

            // Khôi phục tool manual
            if (restoreFrame.isSelected()) {
                setManualTool(BGCutoutCanvas.ToolMode.RESTORE);
            } else if (removeFrame.isSelected()) {
                setManualTool(BGCutoutCanvas.ToolMode.REMOVE);
            } else {
                setManualTool(manualTool);
            }

        }

        // Xóa trạng thái cũ của hint
        Bitmap pos = cutoutCanvas.positiveHintBitmap;
        if (pos != null) {
            pos.eraseColor(Color.TRANSPARENT);
            cutoutCanvas.invalidate();
        }
        Bitmap neg = cutoutCanvas.negativeHintBitmap;
        if (neg != null) {
            neg.eraseColor(Color.TRANSPARENT);
            cutoutCanvas.invalidate();
        }
        cutoutCanvas.hasHintStroke = false;
        cutoutCanvas.invalidate();
    }

    /**
     * Deselects both tool frames. A transparent colour filter, applied with the default SRC_ATOP
     * mode, leaves each icon in its drawable's own colours.
     */
    public final void resetToolHighlights(int inactiveColor) {
        removeFrame.setSelected(false);
        restoreFrame.setSelected(false);
        removeIcon.setColorFilter(Color.TRANSPARENT);
        restoreIcon.setColorFilter(Color.TRANSPARENT);
        removeText.setTextColor(inactiveColor);
        restoreText.setTextColor(inactiveColor);
    }

    /**
     * Sets the canvas tool and remembers it in manualTool, then highlights only the matching
     * frame.
     */
    public final void setManualTool(BGCutoutCanvas.ToolMode mode) {
        cutoutCanvas.setMode(mode);
        manualTool = mode;

        int inactiveColor = getResources().getColor(R.color.text_icon);
        int activeColor = getResources().getColor(R.color.primary);

        resetToolHighlights(inactiveColor);

        switch (mode) {
            case REMOVE:
                highlightToolButton(removeFrame, removeIcon, removeText, activeColor);
                sizeLayout.setVisibility(View.VISIBLE);
                break;
            case RESTORE:
                highlightToolButton(restoreFrame, restoreIcon, restoreText, activeColor);
                sizeLayout.setVisibility(View.VISIBLE);
                break;
            // NONE is also stored in manualTool, leaving both frames unselected. A later
            // setAiMode(false) with no frame selected therefore restores NONE.
            case NONE:
            default:
                resetToolHighlights(inactiveColor);
                break;
        }
    }

    /**
     * Writes the bitmap to the app cache under filename, overwriting any earlier file with that
     * name. It returns a FileProvider content URI for it.
     */
    public final Uri saveBitmapToCache(Bitmap bitmap, String filename, boolean isJpeg) throws IOException {
        File cacheDir = getCacheDir();
        File imageFile = new File(cacheDir, filename);

        // getUriForFile throws when no provider with this authority is declared or the cache path
        // is not shared by it. The URI is built before any bytes are written.
        Uri uri = FileProvider.getUriForFile(AppContext.get(), "com.example.magiceraser.fileprovider", imageFile);
        Objects.requireNonNull(uri);

        // JPEG output is written at quality 100.
        if (isJpeg) {
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } else {
            // The non-JPEG path dumps raw pixel memory with no header, so any reader must already
            // know the width, height and config; loadAlphaMask reads this back as ALPHA_8.
            // Example: a 1000×800 ALPHA_8 mask with 1000-byte rows gives 800000 bytes.
            int height = bitmap.getHeight();
            int rowBytes = bitmap.getRowBytes();
            // Sized from rowBytes, which can include per-row padding, times height. The copy fills
            // the buffer exactly.
            ByteBuffer buffer = ByteBuffer.allocate(rowBytes * height);
            bitmap.copyPixelsToBuffer(buffer);
            byte[] rawData = buffer.array();
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(rawData);
            }
        }
        return uri;
    }

    /**
     * Rebuilds an ALPHA_8 bitmap (one byte per pixel) from a raw dump like the one
     * saveBitmapToCache writes. Any exception returns null; that includes a failed open, or a byte
     * array too short for width×height, which makes copyPixelsFromBuffer throw. Example: 1000×800
     * needs 800000 bytes.
     */
    public final Bitmap loadAlphaMask(Uri uri, int width, int height) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            maskBitmap.copyPixelsFromBuffer(buffer);
            return maskBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always clears both tool highlights first. In manual mode it returns after showing the size
     * bar, so no frame gets highlighted there.
     */
    public final void updateHintMode(BGCutoutCanvas.HintMode mode) {
        int inactiveColor = getResources().getColor(R.color.text_icon);
        int activeColor = getResources().getColor(R.color.primary);

        resetToolHighlights(inactiveColor);

        if (mode != BGCutoutCanvas.HintMode.NONE) {
            aiHint = mode;
        }

        if (!aiMode) {
            sizeLayout.setVisibility(View.VISIBLE);
            return;
        }

        sizeLayout.setVisibility(View.VISIBLE);

        // NEGATIVE hints light the remove button and POSITIVE hints the restore button. NONE
        // leaves both unlit.
        if (mode == BGCutoutCanvas.HintMode.NEGATIVE) {
            highlightToolButton(removeFrame, removeIcon, removeText, activeColor);
        } else if (mode == BGCutoutCanvas.HintMode.POSITIVE) {
            highlightToolButton(restoreFrame, restoreIcon, restoreText, activeColor);
        }
    }

    /**
     * Buttons are only dimmed to 0.4 alpha or raised to full, never hidden here. Undo looks active
     * only when the undo stack holds more than two entries, the same threshold handleBackPress
     * uses to decide there are edits to lose.
     */
    public final void updateActionButtons() {
        if (history.undoStack.size()>2) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setAlpha(1f);
        } else {
            undoButton.setAlpha(0.4f);
        }

        if (0 < history.redoStack.size()) {
            redoButton.setVisibility(View.VISIBLE);
            redoButton.setAlpha(1f);
        } else {
            redoButton.setAlpha(0.4f);
        }
        // Compares bitmap identity, not pixels. After onDrawEnd or showHistoryMask the canvas
        // holds a bitmap made by createBitmap rather than the history entry's own mask.
        if (cutoutCanvas.getMaskBitmap() != history.current().mask) {
            compareButton.setVisibility(View.VISIBLE);
            compareButton.setAlpha(1f);
        } else {
            compareButton.setAlpha(0.4f);
        }
    }

    /**
     * Logs the back click. With more than two undo entries it asks for confirmation before
     * finishing; otherwise it finishes at once.
     */
    public final void handleBackPress() {
        FirebaseAnalytics.getInstance(this).logEvent("remove_bg_back_click", null);
        if (history.undoStack.size()>2) {
            new ConfirmDialog(this).setListener(new ConfirmDialog.Listener() {
                public void onDismiss() {}
                public void onConfirm() { finish(); }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * System back goes through the same confirmation as the toolbar back text.
     */
    @Override
    public final void onBackPressed() {
        handleBackPress();
    }

    public boolean hasRunOnce = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutout);
        FirebaseAnalytics.getInstance(this).logEvent("remove_bg_view", null);
        firstStartRemoveBackground = AppPreferences.getInstance().isFirstStartRemoveBackground();
        toolbar = findViewById(R.id.tt_action_bar);
        setSupportActionBar(toolbar);
        backText = findViewById(R.id.tv_back);
        cutoutCanvas = findViewById(R.id.dc_marker);
        actionBarView = findViewById(R.id.vw_action_bar);
        undoButton = findViewById(R.id.ib_undo);
        redoButton = findViewById(R.id.ib_redo);
        compareButton = findViewById(R.id.ib_compare);
        nextText = findViewById(R.id.tv_next);
        brushSizeBar = findViewById(R.id.sb_brush_size);
        brushSizeText = findViewById(R.id.tx_brush_size);
        aiAssistedButton = findViewById(R.id.ll_ai_assisted_button);
        aiModeIcon = findViewById(R.id.iv_ai_assisted_mode);
        aiModeText = findViewById(R.id.tv_ai_assisted_mode);
        manualButton = findViewById(R.id.ll_manual_button);
        manualModeIcon = findViewById(R.id.iv_manual_mode);
        manualModeText = findViewById(R.id.tv_manual_mode);
        sizeLayout = findViewById(R.id.ll_size);
        restoreLayout = findViewById(R.id.ll_restore);
        removeLayout = findViewById(R.id.ll_remove);
        itemsLayout = findViewById(R.id.ll_items);
        buttonsLayout = findViewById(R.id.ll_buttons);
        restoreText = findViewById(R.id.tv_restore);
        removeText = findViewById(R.id.tv_remove);
        tutorText = findViewById(R.id.tv_tutor);
        restoreIcon = findViewById(R.id.iv_restore);
        removeIcon = findViewById(R.id.iv_remove);
        resetIcon = findViewById(R.id.iv_reset);
        overlayView = findViewById(R.id.vw_overlay);
        overlayTutorView = findViewById(R.id.vw_overlay_tutor);
        removeFrame = findViewById(R.id.fl_remove);
        restoreFrame = findViewById(R.id.fl_restore);
        // Alpha keyframes run 1 → 0.4 at mid-cycle → 1. Each cycle lasts one second and repeats
        // until stopPulseAnimation ends it.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.5f, 0.4f),
                Keyframe.ofFloat(1f, 1f));
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(cutoutCanvas, alpha);
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The pulse starts before any bitmap is loaded. In this class it is stopped by the
        // missing-URI exit below and by startCutout.
        startPulseAnimation();
        Uri maskUri = getIntent().getParcelableExtra("mask_uri");
        Uri originalUri = getIntent().getParcelableExtra("org_image_uri");
        imageId = getIntent().getStringExtra("imageId");

        if (firstStartRemoveBackground) {
            showTutorial();
        }

        // Both URIs are required; without either the activity closes at once. Any tutorial shown
        // just above is closed with it.
        if (maskUri == null || originalUri == null) {
            stopPulseAnimation();
            finish();
            return;
        }

        // Decoding runs on a fresh single-thread executor, and the main-looper handler is passed
        // so the task can post results back to the UI thread.
        Executor executor = Executors.newSingleThreadExecutor();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        executor.execute(new BitmapLoadTask(this, originalUri, maskUri, handler, executor, 0));

        // Shows the tutorial on the first run, then clears the preference so later launches skip
        // it.
        if (firstStartFlag) {
            showTutorial();
            AppPreferences.getInstance().setFirstStartRemoveBackground(false);
        }

        cutoutCanvas.setOnHintStrokeCompleteListener(new HintStrokeListener(this, 2));
        // Each completed manual stroke pushes the current image with a createBitmap snapshot of
        // the mask, not the live mask the canvas keeps drawing on. The button states are then
        // refreshed.
        cutoutCanvas.setOnDrawListener(new DoodleCanvas.DrawListener() {
            public void onDrawEnd(Bitmap mask) {
                history.push(new HistoryItem(imageBitmap, Bitmap.createBitmap(mask)));
                updateActionButtons();
            }
        });
        manualButton.setOnClickListener(v -> setAiMode(false));
        aiAssistedButton.setOnClickListener(v -> setAiMode(true));
        // In AI mode remove means a NEGATIVE hint; in manual mode it selects the REMOVE brush.
        // Restore mirrors this with POSITIVE and RESTORE.
        removeFrame.setOnClickListener(v -> { if (aiMode) { cutoutCanvas.setHintDrawingMode(BGCutoutCanvas.HintMode.NEGATIVE); updateHintMode(BGCutoutCanvas.HintMode.NEGATIVE); } else setManualTool(BGCutoutCanvas.ToolMode.REMOVE); });
        restoreFrame.setOnClickListener(v -> { if (aiMode) { cutoutCanvas.setHintDrawingMode(BGCutoutCanvas.HintMode.POSITIVE); updateHintMode(BGCutoutCanvas.HintMode.POSITIVE); } else setManualTool(BGCutoutCanvas.ToolMode.RESTORE); });
        // Undo moves the newest undo entry to the front of redoStack. Example: undo [A,B,C], redo
        // [] becomes [A,B] and [C], and a second undo gives [A] and [B,C].
        undoButton.setOnClickListener(v -> { if (history != null && history.canUndo()) { history.redoStack.addFirst(history.undoStack.pollLast()); showHistoryMask(); } });
        // Redo moves the front redo entry back onto the end of undoStack, so [A] and [B,C] becomes
        // [A,B] and [C]. No new stroke clears redoStack here.
        redoButton.setOnClickListener(v -> { if (history != null && history.redoStack.size() > 0) { history.undoStack.add(history.redoStack.pollFirst()); showHistoryMask(); } });
        backText.setOnClickListener(v -> handleBackPress());
        // Saves the mask as a headerless pixel dump named cutout_mask and returns it under the
        // same extra keys the activity was launched with. If writing fails, an error toast is
        // shown and the editor stays open.
        nextText.setOnClickListener(v -> {
            try {
                Uri newMaskUri = saveBitmapToCache(cutoutCanvas.getMaskBitmap(), "cutout_mask", false);
                setResult(RESULT_OK, new Intent().putExtra("mask_uri", newMaskUri).putExtra("org_image_uri", originalUri).putExtra("imageId", imageId));
                finish();
            } catch (IOException e) {
                ToastUtil.showErrorToast(R.string.request_error);
            }
        });
        brushSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The SeekBar progress is used unchanged as both the stroke width and the label text.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { cutoutCanvas.setStrokeWidth(progress); brushSizeText.setText(String.valueOf(progress)); }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Applies the bar's starting value, since the listener only fires on later changes.
        cutoutCanvas.setStrokeWidth(brushSizeBar.getProgress());
    }

    /** Puts the mask of the history's current step back on the canvas (undo / redo). */
    public final void showHistoryMask() {
        // Works on a bitmap made by createBitmap instead of the history entry's own mask. It also
        // sets maskBitmap, which startCutout requires in AI mode.
        maskBitmap = Bitmap.createBitmap(history.current().mask);
        cutoutCanvas.setMaskBitmap(maskBitmap);
        cutoutCanvas.invalidate();
        updateActionButtons();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Settings are saved only after loading has created history. Tool and hint are stored as
        // enum names, and the run-once flag is set each time.
        if (history != null) {
            AppPreferences.getInstance().setLastCutoutAiMode(aiMode);
            AppPreferences.getInstance().setLastCutoutManualTool(manualTool.name());
            AppPreferences.getInstance().setLastCutoutAiHint(aiHint.name());
            AppPreferences.getInstance().setHasRunCutoutOnce(true);
        }
    }

    public final void reuploadImage(String mode) {
        if (reuploadBitmap == null) {
            return;
        }

        // Success and failure callbacks receive this activity and handle the response off this
        // method.
        UploadRequest request = new UploadRequest(
                reuploadBitmap,
                mode, 100,
                new ReuploadSuccessListener(this),
                new UploadErrorListener(1, this, mode)
        );
        // Volley timeout of 15 s with one retry and backoff multiplier 1. The retry's timeout
        // grows by 15 s × 1, so the first attempt waits 15 s and the second 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 1f));
        // The request goes through the shared queue with authentication attached. The analytics
        // event is logged after enqueuing, whatever the outcome.
        NetworkQueueManager.getInstance().enqueueWithAuth(this, request);
        FirebaseAnalytics.getInstance(this).logEvent("re_upload_image_request", null);
    }

    /**
     * Darkens the status bar and overlay, and makes the overlay clickable. It then raises the
     * items row, the tutor text and overlayTutorView in that order, so the last one raised ends up
     * on top. Taps on overlayTutorView are handled by OverlayTutorClickListener.
     */
    public final void showTutorial() {

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.overlay_dark));
        overlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.overlay_dark));
        overlayView.setClickable(true);
        buttonsLayout.setBackgroundResource(R.drawable.dashed_border_bg_cutout);
        itemsLayout.bringToFront();
        tutorText.setVisibility(View.VISIBLE);
        tutorText.bringToFront();
        overlayTutorView.bringToFront();
        overlayTutorView.setOnClickListener(new OverlayTutorClickListener(this, 0));
    }




}
