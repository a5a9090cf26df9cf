/*
 * Abstract editor view that inflates a subclass layout, connects a GLSurfaceView to a
 * PhotoRenderer made by the subclass, and routes button taps to abstract editing hooks. A subclass
 * must call initView, which inflates, binds views, sets up the renderer, attaches listeners, runs
 * initEditor and refreshes the buttons, in that order. loadMaterial depends on the renderer that
 * initView created. loadMaterial also stores the EditorCallback, which later receives either a
 * bitmap passed from the renderer through postResult or an onDenied call from the save and apply
 * paths. Renderer changes trigger redraws on demand, and the renderer's frame-ready action hides
 * the static preview image.
 */
package com.talrovan.magiceraser.views.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;

import dialogs.ConfirmDialog;
import app.editor.render.PhotoRenderer;

public abstract class BaseEditorView extends ConstraintLayout {

    /**
     * Receives the editor's outcome: onImageReady with a non-null bitmap delivered through the
     * view's message queue, or onDenied from the save, apply and confirm paths.
     */
    public interface EditorCallback {
        void onImageReady(Bitmap bitmap);
        void onDenied();
    }

    protected GLSurfaceView glView;
    protected ImageView previewImage;
    protected TextView saveButton;
    protected TextView applyButton;
    protected ImageView undoButton;
    protected ImageView redoButton;
    protected ImageView holdButton;
    protected ImageView maskButton;
    protected PhotoRenderer renderer;
    /**
     * Set by loadMaterial. While it is null, save and apply taps do nothing and results are
     * dropped at dispatch time.
     */
    protected EditorCallback resultCallback;

    protected abstract int getLayoutRes();
    protected abstract PhotoRenderer createRenderer();
    protected abstract boolean requiresPurchase();
    protected abstract void initEditor();
    protected abstract void onMaterialLoaded(ImageMaterial material);
    protected abstract void undo();
    protected abstract void redo();
    protected abstract void applyMask();
    protected abstract boolean canUndo();
    protected abstract boolean canRedo();
    protected abstract boolean canMask();

    /**
     * Hook called by loadMaterial with the material's bitmap, only when that bitmap is non-null.
     * It does nothing by default.
     */
    protected void onPreviewBitmap(Bitmap bitmap) {
    }

    /**
     * Registers postResult with the renderer so that a bitmap it hands back reaches resultCallback
     * through the message queue.
     */
    protected void requestImagePick() {
        renderer.setResultCallback(this::postResult);
    }

    public BaseEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This must run before loadMaterial or any tap, because it creates the renderer and binds the
     * views they use. Inflation comes first because findViewById only finds children once they are
     * attached to this view. updateButtons runs last so the can* checks see whatever state
     * initEditor set up.
     */
    protected final void initView() {
        LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        bindViews();
        setupRenderer();
        bindListeners();
        initEditor();
        updateButtons();
    }

    /**
     * The undo, redo and mask buttons may be absent from a layout and stay null. The GL surface,
     * save, apply and compare views are used without null checks, so every layout must contain
     * them.
     */
    private void bindViews() {
        glView = findViewById(R.id.gl_surface);
        previewImage = findViewById(R.id.preview_image);
        saveButton = findViewById(R.id.save_container);
        applyButton = findViewById(R.id.fetch_image_container);
        undoButton = findViewById(R.id.undo_button);
        redoButton = findViewById(R.id.redo_button);
        holdButton = findViewById(R.id.compare_button);
        maskButton = findViewById(R.id.mask_button);
    }

    private void setupRenderer() {
        renderer = createRenderer();
        // GLSurfaceView requires the client version to be set before setRenderer and the render
        // mode to be set only after it. With RENDERMODE_WHEN_DIRTY a frame is drawn only when
        // requestRender is called, which happens here whenever the renderer reports a change.
        glView.setEGLContextClientVersion(3);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.setChangeListener(this::requestRender);
        renderer.setFrameReadyAction(this::hidePreviewLater);
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this::onSaveClick);
        applyButton.setOnClickListener(this::onApplyClick);
        if (undoButton != null) {
            undoButton.setOnClickListener(this::onUndoClick);
        }
        if (redoButton != null) {
            redoButton.setOnClickListener(this::onRedoClick);
        }
        if (maskButton != null) {
            maskButton.setOnClickListener(this::onMaskClick);
        }
        holdButton.setOnTouchListener(this::onHoldTouch);
    }

    /**
     * Disabled buttons are also faded to 0.3 alpha so their state is visible. Call this after any
     * change that can alter canUndo, canRedo or canMask.
     */
    protected final void updateButtons() {
        if (undoButton != null) {
            boolean enabled = canUndo();
            undoButton.setEnabled(enabled);
            undoButton.setAlpha(enabled ? 1f : 0.3f);
        }
        if (redoButton != null) {
            boolean enabled = canRedo();
            redoButton.setEnabled(enabled);
            redoButton.setAlpha(enabled ? 1f : 0.3f);
        }
        if (maskButton != null) {
            boolean enabled = canMask();
            maskButton.setEnabled(enabled);
            maskButton.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    private void requestRender() {
        glView.requestRender();
    }

    private void hidePreviewLater() {
        ImageView view = previewImage;
        if (view != null) {
            // Hiding is posted to the next animation frame on the view's thread rather than done
            // directly inside the frame-ready action.
            view.postOnAnimation(() -> view.setVisibility(View.GONE));
        }
    }

    public final void loadMaterial(ImageMaterial material, float width, float height, EditorCallback callback) {
        loadMaterial(material, null, width, height, callback);
    }

    /**
     * The preview falls back to the material's bitmap when initialPreview is null or recycled.
     * showPreview skips a null or recycled result and leaves the preview as it was. Each call
     * replaces resultCallback.
     */
    public final void loadMaterial(ImageMaterial material, Bitmap initialPreview, float width, float height, EditorCallback callback) {
        resultCallback = callback;
        Bitmap preview = initialPreview != null && !initialPreview.isRecycled() ? initialPreview : material.getBitmap();
        showPreview(preview);
        renderer.setMaterial(material, width, height);
        Bitmap bitmap = material.getBitmap();
        if (bitmap != null) {
            onPreviewBitmap(bitmap);
        }
        onMaterialLoaded(material);
        updateButtons();
    }

    private void showPreview(Bitmap bitmap) {
        if (previewImage != null && bitmap != null && !bitmap.isRecycled()) {
            previewImage.setImageBitmap(bitmap);
            previewImage.setVisibility(View.VISIBLE);
        }
    }

    private void onSaveClick(View v) {
        // Checks run in order. A missing callback ends silently, a required purchase or a missing
        // Activity reports onDenied, and otherwise a ConfirmDialog opens whose choices go to
        // DialogCallbackForwarder.
        if (resultCallback == null) return;
        if (requiresPurchase()) {
            resultCallback.onDenied();
            return;
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            resultCallback.onDenied();
            return;
        }
        new ConfirmDialog(activity)
                .setListener(new DialogCallbackForwarder(this))
                .show();
    }


    private void onApplyClick(View v) {
        if (resultCallback == null) return;
        if (requiresPurchase()) {
            resultCallback.onDenied();
            return;
        }
        // Uses the same gating as save, then only registers the renderer's result callback.
        requestImagePick();
    }

    private void onUndoClick(View v) {
        // Re-checking canUndo ignores a tap that arrives before updateButtons has disabled the
        // button.
        if (!canUndo()) return;
        undo();
        updateButtons();
    }

    private void onRedoClick(View v) {
        if (!canRedo()) return;
        redo();
        updateButtons();
    }

    private void onMaskClick(View v) {
        if (!canMask()) return;
        applyMask();
        updateButtons();
    }

    private void postResult(Bitmap bitmap) {
        // View.post queues the dispatch on the UI thread's message queue, so onImageReady runs
        // there whichever thread calls postResult.
        post(() -> dispatchResult(bitmap));
    }

    private void dispatchResult(Bitmap bitmap) {
        if (resultCallback == null || bitmap == null) return;
        resultCallback.onImageReady(bitmap);
    }

    private boolean onHoldTouch(View v, MotionEvent ev) {
        // Holding the compare button dims it and switches the renderer to previewing, and release
        // or cancel restores both. Returning true on ACTION_DOWN keeps the gesture's later events
        // coming to this listener. Handling cancel resets the preview when the gesture is taken
        // away.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holdButton.setAlpha(0.5f);
                renderer.setPreviewing(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                holdButton.setAlpha(1f);
                renderer.setPreviewing(false);
                return true;
        }
        return false;
    }

    private static Activity findActivity(Context context) {
        // Walks down the ContextWrapper chain until it reaches an Activity, and returns null when
        // the chain ends in a context that is not a wrapper. For example, a wrapper around an
        // Activity yields that Activity after one step.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
