/*
 * Turns touches on the GL view into reshape strokes stored in a shared ReshapeStrokes object,
 * which the ReshapeEditRenderer created here also reads. Push adds move strokes as the finger
 * travels, and restore adds restore strokes on a timer while the finger is held. Swell and twirl
 * keep one pending preview stroke around a centre point that the sliders tune. New strokes go into
 * pendingStrokes first, and finishStroke hands them to commitPending. An undo snapshot is pushed
 * before each edit. Every change to the stroke lists is made while holding the lock on the state
 * object.
 */
package com.talrovan.magiceraser.views.reshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.editor.render.PhotoRenderer;
import app.editor.render.UndoHistory;
import app.reshape.ReshapeEditRenderer;
import app.reshape.ReshapeStrokes;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.views.BrushMagnifierOverlayView;
import com.talrovan.magiceraser.views.common.BaseEditorView;
import com.talrovan.magiceraser.views.common.CropRegionOverlayView;
import com.google.android.material.slider.Slider;

import java.util.List;

/**
 * Fills the BaseEditorView hooks (layout, renderer, undo/redo, mask, purchase check) and keeps the
 * sliders and mode buttons in step with the fields of strokeState.
 */
public final class ReshapeEditorView extends BaseEditorView {
    /**
     * Callback that receives the built params when an image pick is requested; onImageReady is a
     * no-op default, so implementers only supply onReshapeParams.
     */
    public interface ReshapeListener extends EditorCallback {
        void onReshapeParams(ReshapeParams params);

        @Override
        default void onImageReady(Bitmap bitmap) {
        }
    }

    /**
     * The same instance is passed to the renderer in createRenderer, so list edits here are
     * wrapped in synchronized blocks on it.
     */
    private final ReshapeStrokes strokeState = new ReshapeStrokes();

    /**
     * True when the loaded material already carried strokes; requiresPurchase then reports false
     * even after new strokes are added.
     */
    private boolean hasSavedStrokes = false;

    /**
     * Snapshots come from copyStrokes; restore replaces the strokes from such a snapshot.
     */
    private final UndoHistory undoHistory = new UndoHistory(new UndoHistory.StateAccessor<ReshapeStrokes, List<ReshapeStroke>>() {
        @Override
        public List<ReshapeStroke> snapshot(ReshapeStrokes state) {
            return state.copyStrokes();
        }

        @Override
        public void restore(ReshapeStrokes state, List<ReshapeStroke> snapshot) {
            // Restoring takes the same monitor as every other list edit in this view, so the
            // renderer sharing the object is not handed a half-replaced list.
            synchronized (state) {
                state.restoreStrokes(snapshot);
            }
        }
    });

    private ReshapeEditRenderer renderer;
    private BrushMagnifierOverlayView magnifierView;
    private CropRegionOverlayView cropOverlay;
    private CropParams cropParams;
    private TextView pushButton;
    private TextView swellButton;
    private TextView twirlButton;
    private TextView restoreButton;
    private TextView sizeValueText;
    private TextView sizeLabelText;
    private TextView strengthValueText;
    private TextView modeLabelText;
    private TextView swirlValueText;
    private Slider sizeSlider;
    private Slider strengthSlider;
    private Slider swirlSlider;
    private View controlsPanel;

    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Set only while updateControls writes values into the sliders, so the change listeners ignore
     * those programmatic setValue calls instead of writing them back into strokeState.
     */
    private boolean updatingControls = false;
    /**
     * Makes a push gesture save history once, and only when its first move stroke is made; a tap
     * without movement adds no undo entry.
     */
    private boolean pushStrokeStarted = false;
    /**
     * Same once-per-gesture guard for restore, reset in endStroke.
     */
    private boolean historySaved = false;
    /**
     * restoreTicker keeps rescheduling itself only while this is true; endStroke clears it.
     */
    private boolean restoreActive = false;
    /**
     * Uptime of the most recent restore stroke, shared by the ticker and continueStroke so the two
     * paths together keep to one interval.
     */
    private long lastRestoreTime = 0L;
    /**
     * Normalized image point: push uses it as the start of the next move stroke, restore as the
     * spot the ticker keeps painting.
     */
    private PointF lastTouchPoint;

    /**
     * Lets a finger held still in restore mode keep adding strokes at the last point; it stops
     * when the gesture ends, the mode changes or the point is cleared.
     */
    private final Runnable restoreTicker = new Runnable() {
        @Override
        public void run() {
            if (!restoreActive || strokeState.mode != ReshapeMode.RESTORE || lastTouchPoint == null) {
                return;
            }
            addRestoreStroke(lastTouchPoint);
            // Stamping the time here makes a following move event wait a full interval before
            // adding its own stroke.
            lastRestoreTime = SystemClock.uptimeMillis();
            postDelayed(this, restoreIntervalMillis());
        }
    };

    /**
     * Posted by showMagnifierBriefly and cancelled at the start of each touch, so a new gesture is
     * not hidden mid-way.
     */
    private final Runnable hideMagnifierTask = () -> hideMagnifierOverlay();

    /**
     * Reused for every move event instead of allocating a rectangle per event.
     */
    private final RectF cropRect = new RectF();

    public ReshapeEditorView(Context context) {
        this(context, null);
    }

    public ReshapeEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.view_reshape_editor;
    }

    /**
     * Each looked-up view may be null and every later use checks for that. Sliders and listeners
     * are set up before updateControls pushes the initial strokeState values into them.
     */
    @Override
    protected void initEditor() {
        pushButton = findViewById(R.id.button_push_mode);
        swellButton = findViewById(R.id.button_swell_mode);
        twirlButton = findViewById(R.id.button_twirl_mode);
        restoreButton = findViewById(R.id.button_restore_mode);
        sizeValueText = findViewById(R.id.text_size_value);
        sizeLabelText = findViewById(R.id.text_size_label);
        strengthValueText = findViewById(R.id.text_strength_value);
        modeLabelText = findViewById(R.id.text_mode_label);
        swirlValueText = findViewById(R.id.text_swirl_value);
        sizeSlider = findViewById(R.id.slider_size);
        strengthSlider = findViewById(R.id.slider_strength);
        swirlSlider = findViewById(R.id.slider_swirl);
        controlsPanel = findViewById(R.id.panel_reshape_controls);
        magnifierView = findViewById(R.id.view_brush_magnifier);
        if (magnifierView != null) {
            magnifierView.setReshapeCursorStyle(true);
        }
        cropOverlay = findViewById(R.id.view_crop_overlay);
        View toolbar = findViewById(R.id.layout_toolbar);
        if (toolbar != null) {
            // A size change of the toolbar re-places the fixed swirl cursor, because the cursor is
            // positioned in view pixels.
            toolbar.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> onLayoutChanged(view, l, t, r, b, oldL, oldT, oldR, oldB));
        }
        bindModeButtons();
        configureSliders();
        attachTouchListener();
        updateControls();
    }

    /**
     * An identity crop is treated as no crop (null), and other crops are cloned. Width and height
     * change only for a usable bitmap; otherwise they keep earlier values, and while those are 0
     * touch handling refuses every event.
     */
    @Override
    protected void onMaterialLoaded(ImageMaterial material) {
        CropParams loadedCrop = material.getCropParams();
        cropParams = loadedCrop != null && !loadedCrop.isIdentity() ? loadedCrop.clone() : null;
        Bitmap bitmap = material.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        if (cropOverlay != null) {
            cropOverlay.setImageSize(imageWidth, imageHeight);
            cropOverlay.setCrop(cropParams);
        }

        ReshapeParams params = material.getReshapeParams();
        // When params are null or carry no strokes, the current stroke state is left as it is.
        hasSavedStrokes = params != null && !params.strokes.isEmpty();
        if (hasSavedStrokes) {
            // Saved strokes are cloned into the committed list and pending strokes are dropped in
            // one locked step.
            synchronized (strokeState) {
                strokeState.strokes.clear();
                for (ReshapeStroke stroke : params.strokes) {
                    if (stroke != null) {
                        strokeState.strokes.add(stroke.clone());
                    }
                }
                strokeState.pendingStrokes.clear();
            }
            // The renderer may not exist yet if the material arrives before createRenderer.
            if (renderer != null) {
                renderer.refresh();
            }
        }
        updateButtons();
    }

    @Override
    protected PhotoRenderer createRenderer() {
        renderer = new ReshapeEditRenderer(getContext(), strokeState);
        return renderer;
    }

    @Override
    protected boolean canUndo() {
        return undoHistory.canUndo();
    }

    @Override
    protected boolean canRedo() {
        return undoHistory.canRedo();
    }

    @Override
    protected boolean canMask() {
        synchronized (strokeState) {
            return strokeState.hasStrokes();
        }
    }

    @Override
    protected boolean requiresPurchase() {
        synchronized (strokeState) {
            // A purchase is needed only for strokes made on a material that arrived without saved
            // strokes.
            return strokeState.hasStrokes() && !hasSavedStrokes;
        }
    }

    @Override
    protected void undo() {
        // Assumes the renderer was already created; refresh follows every change to committed
        // strokes in this view.
        undoHistory.undo(strokeState);
        renderer.refresh();
        updateButtons();
    }

    @Override
    protected void redo() {
        undoHistory.redo(strokeState);
        renderer.refresh();
        updateButtons();
    }

    @Override
    protected void applyMask() {
        // The snapshot is taken before clearing, so an undo brings back the strokes that existed
        // just before.
        saveHistory();
        synchronized (strokeState) {
            strokeState.clearAll();
        }
        renderer.refresh();
        updateControls();
        updateButtons();
    }

    /**
     * A new preview bitmap drops both history and strokes, so undo cannot restore strokes from
     * before this bitmap.
     */
    @Override
    protected void onPreviewBitmap(Bitmap bitmap) {
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        undoHistory.clear();
        synchronized (strokeState) {
            strokeState.clearAll();
        }
        updateControls();
    }

    @Override
    protected void requestImagePick() {
        // With a ReshapeListener the committed strokes are reported and the base pick is skipped.
        if (resultCallback instanceof ReshapeListener) {
            ((ReshapeListener) resultCallback).onReshapeParams(buildParams());
            return;
        }
        super.requestImagePick();
    }

    private void onLayoutChanged(View view, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        // Ignores layout passes where the toolbar's width and height are unchanged.
        if (b - t == oldB - oldT && r - l == oldR - oldL) {
            return;
        }
        if (isSwirlMode(strokeState.mode) && strokeState.lastPoint != null) {
            updateMagnifierPosition();
        }
    }

    private void bindModeButtons() {
        if (pushButton != null) {
            pushButton.setOnClickListener(this::onPushClicked);
        }
        if (swellButton != null) {
            swellButton.setOnClickListener(this::onSwellClicked);
        }
        if (twirlButton != null) {
            twirlButton.setOnClickListener(this::onTwirlClicked);
        }
        if (restoreButton != null) {
            restoreButton.setOnClickListener(this::onRestoreClicked);
        }
    }

    private void onPushClicked(View view) {
        setMode(ReshapeMode.PUSH);
    }

    private void onSwellClicked(View view) {
        setMode(ReshapeMode.SWELL);
    }

    private void onTwirlClicked(View view) {
        setMode(ReshapeMode.TWIRL);
    }

    private void onRestoreClicked(View view) {
        setMode(ReshapeMode.RESTORE);
    }

    /**
     * Size and strength run 0..100 and swirl runs -100..100, all in whole steps. Releasing a
     * slider that edits the swirl preview commits that preview.
     */
    private void configureSliders() {
        if (sizeSlider != null) {
            sizeSlider.setValueFrom(0f);
            sizeSlider.setValueTo(100f);
            sizeSlider.setStepSize(1f);
            sizeSlider.setTickVisible(false);
            sizeSlider.addOnChangeListener((slider, value, fromUser) -> onSizeChanged(slider, value, fromUser));
        }
        if (strengthSlider != null) {
            strengthSlider.setValueFrom(0f);
            strengthSlider.setValueTo(100f);
            strengthSlider.setStepSize(1f);
            strengthSlider.setTickVisible(false);
            strengthSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {
                    // Only in swell and twirl does the strength slider edit the preview stroke;
                    // there, history is saved and the committed stroke at the centre is taken back
                    // before dragging.
                    if (isSwirlMode(strokeState.mode)) {
                        saveHistory();
                        reopenActiveStroke();
                    }
                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    if (isSwirlMode(strokeState.mode)) {
                        finishStroke();
                    }
                }
            });
            strengthSlider.addOnChangeListener((slider, value, fromUser) -> onStrengthChanged(slider, value, fromUser));
        }
        if (swirlSlider != null) {
            swirlSlider.setValueFrom(-100f);
            swirlSlider.setValueTo(100f);
            swirlSlider.setStepSize(1f);
            swirlSlider.setTickVisible(false);
            swirlSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {
                    saveHistory();
                    reopenActiveStroke();
                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    finishStroke();
                }
            });
            swirlSlider.addOnChangeListener((slider, value, fromUser) -> onSwirlChanged(slider, value, fromUser));
        }
    }

    /**
     * The slider value is converted by brushSizeToPixels into strokeState.radius. A swirl preview
     * is rebuilt at the new size and its cursor re-drawn; push and restore show the brush outline
     * for a second.
     */
    private void onSizeChanged(Slider slider, float value, boolean fromUser) {
        if (updatingControls) {
            return;
        }
        strokeState.radius = ReshapeStrokes.brushSizeToPixels(value);
        if (isSwirlMode(strokeState.mode) && strokeState.lastPoint != null) {
            refreshPreview();
            updateMagnifierPosition();
        } else if (strokeState.mode == ReshapeMode.PUSH || strokeState.mode == ReshapeMode.RESTORE) {
            showMagnifierBriefly();
        }
        updateLabels();
    }

    /**
     * One slider feeds a different field per mode, scaled to 0..1; for example 40 becomes 0.4 in
     * strength (push), spread (swell, twirl) or falloff (restore).
     */
    private void onStrengthChanged(Slider slider, float value, boolean fromUser) {
        if (updatingControls) {
            return;
        }
        float normalized = value / 100f;
        switch (strokeState.mode) {
            case PUSH:
                strokeState.strength = normalized;
                break;
            case SWELL:
            case TWIRL:
                strokeState.spread = normalized;
                break;
            case RESTORE:
                strokeState.falloff = normalized;
                break;
            default:
                strokeState.strength = normalized;
                break;
        }
        if (isSwirlMode(strokeState.mode) && strokeState.lastPoint != null) {
            refreshPreview();
        }
        updateLabels();
    }

    /**
     * The value is scaled to [-1, 1]; for example -25 becomes -0.25 in dragX for swell or dragY
     * for twirl. Without a centre, the preview is placed at the middle of the image.
     */
    private void onSwirlChanged(Slider slider, float value, boolean fromUser) {
        if (updatingControls) {
            return;
        }
        float normalized = clamp(value / 100f, -1f, 1f);
        if (strokeState.mode == ReshapeMode.SWELL) {
            strokeState.dragX = normalized;
        } else if (strokeState.mode == ReshapeMode.TWIRL) {
            strokeState.dragY = normalized;
        }
        if (strokeState.lastPoint == null) {
            strokeState.lastPoint = new PointF(0.5f, 0.5f);
        }
        refreshPreview();
        updateLabels();
    }

    /**
     * Asks takeMatchingStroke, with a tolerance of 0.001, for a committed stroke of the current
     * mode at the current centre. When one is returned, the renderer is refreshed and
     * refreshPreview puts a fresh pending stroke in its place, so the slider drag edits that
     * stroke.
     */
    private void reopenActiveStroke() {
        if (strokeState.lastPoint == null) {
            return;
        }
        boolean removed;
        synchronized (strokeState) {
            PointF center = strokeState.lastPoint;
            removed = strokeState.takeMatchingStroke(strokeState.mode, center.x, center.y, 0.001f) != null;
        }
        if (removed) {
            renderer.refresh();
            refreshPreview();
        }
    }

    private void attachTouchListener() {
        if (glView == null) {
            return;
        }
        glView.setOnTouchListener(this::onTouch);
    }

    private boolean onTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Returns false, leaving the event unconsumed, until both the view and the image have positive
     * sizes. A down event outside a usable mapping is not claimed, while a move event without a
     * mapping is still swallowed so the gesture stays here.
     */
    private boolean handleTouch(MotionEvent event) {
        if (glView == null) {
            return false;
        }
        int viewWidth = glView.getWidth();
        int viewHeight = glView.getHeight();
        int iw = imageWidth;
        int ih = imageHeight;
        if (viewWidth <= 0 || viewHeight <= 0 || iw <= 0 || ih <= 0) {
            return false;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        PointF normalized = screenToImage(touchX, touchY, viewWidth, viewHeight, iw, ih);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (normalized == null) {
                    return false;
                }
                beginStroke(normalized, touchX, touchY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (normalized == null) {
                    return true;
                }
                continueStroke(normalized, touchX, touchY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endStroke();
                return true;
            default:
                return false;
        }
    }

    /**
     * Cancels any pending hide and clears the fixed cursor before the touch magnifier is shown.
     */
    private void beginStroke(PointF normalized, float touchX, float touchY) {
        removeCallbacks(hideMagnifierTask);
        if (magnifierView != null) {
            magnifierView.clearFixedCursor();
            magnifierView.setBrushPreview(0f, false);
        }
        showMagnifier(touchX, touchY);
        switch (strokeState.mode) {
            case PUSH:
                lastTouchPoint = normalized;
                // Push only records the start; strokes appear once the finger has moved far enough
                // in continueStroke.
                pushStrokeStarted = false;
                break;
            case SWELL:
            case TWIRL:
                // Touching more than 0.001 away from the current centre commits the current
                // preview and resets that mode's drag to 0, so the new centre starts with no
                // effect. updateControls then moves the swirl slider back to 0. Touching the same
                // spot keeps editing the same preview.
                boolean restartRequested = strokeState.lastPoint != null && distance(strokeState.lastPoint, normalized) > 0.001f;
                if (restartRequested) {
                    finishStroke();
                    if (strokeState.mode == ReshapeMode.SWELL) {
                        strokeState.dragX = 0f;
                    } else {
                        strokeState.dragY = 0f;
                    }
                }
                strokeState.lastPoint = normalized;
                refreshPreview();
                if (restartRequested) {
                    updateControls();
                }
                break;
            case RESTORE:
                restoreActive = true;
                lastTouchPoint = normalized;
                // History is saved once per restore gesture, before the first stroke; one stroke
                // is added at once and the ticker is started.
                if (!historySaved) {
                    saveHistory();
                    historySaved = true;
                }
                addRestoreStroke(normalized);
                lastRestoreTime = SystemClock.uptimeMillis();
                postDelayed(restoreTicker, restoreIntervalMillis());
                break;
        }
    }

    private void continueStroke(PointF normalized, float touchX, float touchY) {
        updateMagnifier(touchX, touchY);
        switch (strokeState.mode) {
            case PUSH:
                PointF start = lastTouchPoint != null ? lastTouchPoint : normalized;
                float radius = brushRadius();
                // The spacing floor keeps tiny jitters from making strokes; for example a radius
                // of 0.2 needs 0.008, while 0.05 gives 0.002 and is raised to 0.004.
                float minSpacing = Math.max(0.004f, radius * 0.04f);
                if (distance(start, normalized) > minSpacing) {
                    if (!pushStrokeStarted) {
                        saveHistory();
                        pushStrokeStarted = true;
                    }
                    ReshapeStroke stroke = ReshapeStrokes.createMoveStroke(normalized, start, radius, strokeState.strength);
                    if (stroke != null) {
                        addStroke(stroke);
                    }
                    // The start point advances only when a stroke is emitted, so small moves add
                    // up until they cross the spacing.
                    lastTouchPoint = normalized;
                }
                break;
            case SWELL:
            case TWIRL:
                // Dragging moves the centre of the single preview stroke.
                strokeState.lastPoint = normalized;
                refreshPreview();
                break;
            case RESTORE:
                lastTouchPoint = normalized;
                long now = SystemClock.uptimeMillis();
                // Throttled by restoreIntervalMillis; for example, with 100 strokes a new one is
                // added at most every 32 ms.
                if (now - lastRestoreTime >= restoreIntervalMillis()) {
                    addRestoreStroke(normalized);
                    lastRestoreTime = now;
                }
                break;
        }
    }

    /**
     * Ends the gesture: overlays are reset and the ticker removed before the flags are cleared.
     * Push and restore strokes are committed, while a swirl preview stays pending and its cursor
     * is pinned at the centre.
     */
    private void endStroke() {
        resetOverlays();
        removeCallbacks(restoreTicker);
        restoreActive = false;
        lastTouchPoint = null;
        if (strokeState.mode == ReshapeMode.PUSH || strokeState.mode == ReshapeMode.RESTORE) {
            finishStroke();
        } else if (isSwirlMode(strokeState.mode)) {
            updateMagnifierPosition();
        }
        pushStrokeStarted = false;
        historySaved = false;
    }

    /**
     * Keeps exactly one pending stroke in swell and twirl by clearing the list before adding the
     * rebuilt preview; other modes return without touching the list.
     */
    private void refreshPreview() {
        ReshapeStroke stroke = null;
        if (strokeState.mode == ReshapeMode.SWELL) {
            stroke = ReshapeStrokes.createSwellStroke(strokeState.lastPoint, brushRadius(), strokeState.dragX, strokeState.spread);
        } else if (strokeState.mode == ReshapeMode.TWIRL) {
            stroke = ReshapeStrokes.createTwirlStroke(strokeState.lastPoint, brushRadius(), strokeState.dragY, strokeState.spread);
        } else {
            return;
        }
        synchronized (strokeState) {
            strokeState.pendingStrokes.clear();
            if (stroke != null) {
                strokeState.pendingStrokes.add(stroke);
            }
        }
        // Pending-only changes call notifyChanged, while committed changes elsewhere in this view
        // call refresh.
        renderer.notifyChanged();
        updateButtons();
    }

    /**
     * Commits whatever is pending; the renderer is refreshed and the buttons updated only if
     * something was pending.
     */
    private void finishStroke() {
        boolean changedPreview;
        synchronized (strokeState) {
            changedPreview = !strokeState.pendingStrokes.isEmpty();
            strokeState.commitPending();
        }
        if (changedPreview) {
            renderer.refresh();
            updateButtons();
        }
    }

    private void addStroke(ReshapeStroke stroke) {
        synchronized (strokeState) {
            strokeState.pendingStrokes.add(stroke);
        }
        renderer.notifyChanged();
        updateButtons();
    }

    private void addRestoreStroke(PointF point) {
        float radius = brushRadius();
        ReshapeStroke stroke = ReshapeStrokes.createRestoreStroke(point, radius, strokeState.falloff);
        if (stroke != null) {
            addStroke(stroke);
        }
    }

    /**
     * Call before an edit: it snapshots the state as it is now.
     */
    private void saveHistory() {
        undoHistory.push(strokeState);
        updateButtons();
    }

    private void showMagnifierBriefly() {
        if (magnifierView == null) {
            return;
        }
        // Shows the brush outline at half the radius and hides it after one second, restarting
        // that timer on every call.
        magnifierView.setBrushPreview(strokeState.radius * 0.5f, true);
        removeCallbacks(hideMagnifierTask);
        postDelayed(hideMagnifierTask, 1000L);
    }

    private void hideMagnifierOverlay() {
        if (magnifierView != null) {
            magnifierView.setBrushPreview(0f, false);
        }
    }

    /**
     * Returns at once when there is no magnifier view, which also skips turning off the renderer's
     * zoom window and clearing the crop region.
     */
    private void resetOverlays() {
        if (magnifierView == null) {
            return;
        }
        magnifierView.endTouch();
        if (!magnifierView.hasFixedCursor()) {
            magnifierView.setVisibility(GONE);
        }
        if (renderer != null) {
            // The false flag switches off the zoom window that updateCropOverlay turns on.
            renderer.applyStroke(false, 0f, 0f, 0, 0, 0, 0f, 0f, 0f);
        }
        if (cropOverlay != null) {
            cropOverlay.setCropRegion(null, 0f);
        }
    }

    private void showMagnifier(float touchX, float touchY) {
        if (magnifierView == null) {
            return;
        }
        magnifierView.setVisibility(VISIBLE);
        // Half of strokeState.radius is the on-screen brush radius here, the same measure
        // brushRadius normalizes.
        float brushPx = strokeState.radius * 0.5f;
        magnifierView.startTouch(touchX, touchY, brushPx);
        updateCropOverlay(touchX, touchY);
    }

    private void updateMagnifier(float touchX, float touchY) {
        if (magnifierView == null) {
            return;
        }
        float brushPx = strokeState.radius * 0.5f;
        magnifierView.moveTouch(touchX, touchY, brushPx);
        updateCropOverlay(touchX, touchY);
    }

    /**
     * Inverse of screenToImage: the image is fitted and centred in the view. For example, a
     * 1000x1000 image in a 1080x1920 view gets scale 1.08 and offsetY 420, so a centre of (0.5,
     * 0.5) lands at (540, 960).
     */
    private void updateMagnifierPosition() {
        if (magnifierView == null || strokeState.lastPoint == null || glView == null) {
            return;
        }
        int viewWidth = glView.getWidth();
        int viewHeight = glView.getHeight();
        int iw = imageWidth;
        int ih = imageHeight;
        if (viewWidth <= 0 || viewHeight <= 0 || iw <= 0 || ih <= 0) {
            return;
        }
        float scale = Math.min((float) viewWidth / iw, (float) viewHeight / ih);
        float displayedW = iw * scale;
        float displayedH = ih * scale;
        float offsetX = (viewWidth - displayedW) * 0.5f;
        float offsetY = (viewHeight - displayedH) * 0.5f;
        float px = offsetX + strokeState.lastPoint.x * displayedW;
        float py = offsetY + strokeState.lastPoint.y * displayedH;
        float brushPx = strokeState.radius * 0.5f;
        magnifierView.showFixedCursor(px, py, brushPx);
    }

    /**
     * Places the renderer's zoom window for the current touch, normalizing the touch with the same
     * fitted-and-centred mapping as elsewhere.
     */
    private void updateCropOverlay(float touchX, float touchY) {
        if (renderer == null || glView == null) {
            return;
        }
        int viewWidth = glView.getWidth();
        int viewHeight = glView.getHeight();
        int imageW = imageWidth;
        int imageH = imageHeight;
        if (viewWidth <= 0 || viewHeight <= 0 || imageW <= 0 || imageH <= 0) {
            return;
        }
        float scale = Math.min((float) viewWidth / imageW, (float) viewHeight / imageH);
        float displayedW = imageW * scale;
        float displayedH = imageH * scale;
        float offsetX = (viewWidth - displayedW) * 0.5f;
        float offsetY = (viewHeight - displayedH) * 0.5f;

        float normX = clamp((touchX - offsetX) / displayedW, 0f, 1f);
        float normY = clamp((touchY - offsetY) / displayedH, 0f, 1f);

        // The window is a square of a third of the view width, at least 96 px and no larger than
        // the shorter view side; a width of 1080 gives 360.
        int cropSize = Math.max(96, Math.round(viewWidth * 0.33333334f));
        cropSize = Math.min(cropSize, Math.min(viewWidth, viewHeight));
        // Move the zoom window to the right corner when the finger is under its default top-left spot.
        float overlapThreshold = getResources().getDimensionPixelSize(R.dimen.magnifier_container_size) + cropSize;
        boolean avoidRight = touchY < overlapThreshold && touchX < overlapThreshold;
        int cropX = avoidRight ? viewWidth - cropSize : 0;
        int cropY = 0;

        // The sampled radius is two-thirds of the window size; for example a 360 px window samples
        // 240 px, divided by the displayed width and height to get normalized radii.
        float sampleRadiusPx = cropSize / 0.75f * 0.5f;
        float radiusX = sampleRadiusPx / displayedW;
        float radiusY = sampleRadiusPx / displayedH;
        // Feather is 18 dp, capped at half the window size.
        float feather = getResources().getDisplayMetrics().density * 18f;
        feather = Math.min(feather, cropSize * 0.5f);

        renderer.applyStroke(true,
                normX,
                normY,
                cropX,
                cropY,
                cropSize,
                radiusX,
                radiusY,
                feather);

        if (cropOverlay != null) {
            cropRect.set(cropX, cropY, cropX + cropSize, cropY + cropSize);
            cropOverlay.setCropRegion(cropRect, feather);
        }
    }

    /**
     * Does nothing when the mode is unchanged. Leaving swell or twirl discards the uncommitted
     * preview. Entering either one resets both drags, and the centre moves to the image middle
     * unless switching between the two with a centre already set. The mode is stored before
     * updateControls so the sliders show the new mode's values.
     */
    private void setMode(ReshapeMode mode) {
        if (strokeState.mode == mode) {
            return;
        }
        boolean oldSwirl = isSwirlMode(strokeState.mode);
        boolean newSwirl = isSwirlMode(mode);
        if (oldSwirl) {
            synchronized (strokeState) {
                strokeState.clearPending();
            }
            renderer.notifyChanged();
        }
        if (newSwirl) {
            strokeState.dragX = 0f;
            strokeState.dragY = 0f;
            if (!oldSwirl || strokeState.lastPoint == null) {
                strokeState.lastPoint = new PointF(0.5f, 0.5f);
            }
        } else if (magnifierView != null) {
            magnifierView.clearFixedCursor();
        }
        strokeState.mode = mode;
        updateControls();
        if (newSwirl) {
            updateMagnifierPosition();
        }
    }

    /**
     * The flag is cleared in finally, so an exception cannot leave the slider listeners muted.
     */
    private void updateControls() {
        updatingControls = true;
        try {
            updateModeButtons();
            if (sizeSlider != null) {
                sizeSlider.setValue(ReshapeStrokes.pixelsToBrushSize(strokeState.radius));
            }
            if (strengthSlider != null) {
                strengthSlider.setValue(getStrength());
            }
            if (swirlSlider != null) {
                swirlSlider.setValue(getSwirlStrength());
            }
            if (controlsPanel != null) {
                controlsPanel.setVisibility(isSwirlMode(strokeState.mode) ? VISIBLE : GONE);
            }
            if (modeLabelText != null) {
                // Any mode other than swell shows the twirl label, including push and restore,
                // where the panel is hidden.
                modeLabelText.setText(strokeState.mode == ReshapeMode.SWELL ? R.string.reshape_swell_label : R.string.reshape_twirl_label);
            }
            updateLabels();
        } finally {
            updatingControls = false;
        }
    }

    /**
     * Returns the current mode's drag times 100 within ±100, and 0 in push and restore.
     */
    private float getSwirlStrength() {
        float value = 0f;
        if (strokeState.mode == ReshapeMode.SWELL) {
            value = strokeState.dragX;
        } else if (strokeState.mode == ReshapeMode.TWIRL) {
            value = strokeState.dragY;
        }
        return clamp(value * 100f, -100f, 100f);
    }

    private void updateLabels() {
        if (sizeValueText != null) {
            sizeValueText.setText(getContext().getString(R.string.search_px, Math.round(ReshapeStrokes.pixelsToBrushSize(strokeState.radius))));
        }
        if (sizeLabelText != null) {
            sizeLabelText.setText(R.string.magic_eraser_brush_size);
        }
        if (strengthValueText != null) {
            strengthValueText.setText(getContext().getString(R.string.search_px, Math.round(getStrength())));
        }
        if (swirlValueText != null) {
            swirlValueText.setText(getContext().getString(R.string.reshape_swirl_value, Math.round(getSwirlStrength())));
        }
    }

    /**
     * Mirrors the mapping in onStrengthChanged, back on the 0..100 slider scale; for example 0.4
     * gives 40.
     */
    private float getStrength() {
        float value;
        switch (strokeState.mode) {
            case PUSH:
                value = strokeState.strength;
                break;
            case SWELL:
            case TWIRL:
                value = strokeState.spread;
                break;
            case RESTORE:
                value = strokeState.falloff;
                break;
            default:
                value = strokeState.strength;
                break;
        }
        return value * 100f;
    }

    private void updateModeButtons() {
        if (pushButton != null) {
            pushButton.setSelected(strokeState.mode == ReshapeMode.PUSH);
        }
        if (swellButton != null) {
            swellButton.setSelected(strokeState.mode == ReshapeMode.SWELL);
        }
        if (twirlButton != null) {
            twirlButton.setSelected(strokeState.mode == ReshapeMode.TWIRL);
        }
        if (restoreButton != null) {
            restoreButton.setSelected(strokeState.mode == ReshapeMode.RESTORE);
        }
        }

    /**
     * Converts the on-screen brush radius to a fraction of the image's shorter displayed side,
     * falling back to 0.1 when sizes are unknown. For example, radius 120 with a 2000x1000 image
     * in a 1080x1920 view: scale 0.54, shorter side 540, so 60 / 540 ≈ 0.111.
     */
    private float brushRadius() {
        if (glView == null) {
            return 0.1f;
        }
        int viewWidth = glView.getWidth();
        int viewHeight = glView.getHeight();
        int iw = imageWidth;
        int ih = imageHeight;
        if (viewWidth <= 0 || viewHeight <= 0 || iw <= 0 || ih <= 0) {
            return 0.1f;
        }
        float scale = Math.min((float) viewWidth / iw, (float) viewHeight / ih);
        float displayedMin = Math.min(iw, ih) * scale;
        if (displayedMin <= 0f) {
            return 0.1f;
        }
        return Math.max(0.0001f, strokeState.radius * 0.5f / displayedMin);
    }

    /**
     * Includes only committed strokes, cloned under the lock; a swirl preview that is still
     * pending is left out. enabled is true exactly when at least one stroke was copied.
     */
    private ReshapeParams buildParams() {
        ReshapeParams params = new ReshapeParams();
        synchronized (strokeState) {
            for (ReshapeStroke stroke : strokeState.strokes) {
                if (stroke != null) {
                    params.strokes.add(stroke.clone());
                }
            }
        }
        params.enabled = !params.strokes.isEmpty();
        return params;
    }

    // Restore strokes are added less often as the stroke count grows.
    private long restoreIntervalMillis() {
        // Pending strokes count too. 48, 96 and 192 strokes step the interval up to 24, 32 and 40
        // ms; below 48 it is 16 ms.
        int count;
        synchronized (strokeState) {
            count = strokeState.strokes.size() + strokeState.pendingStrokes.size();
        }
        if (count >= 192) {
            return 40L;
        }
        if (count >= 96) {
            return 32L;
        }
        if (count >= 48) {
            return 24L;
        }
        return 16L;
    }

    /**
     * Maps view pixels to image fractions for an image fitted and centred in the view. Touches in
     * the empty bands are clamped to the nearest edge; for example, in a 1080x1920 view with a
     * square image (offsetY 420), y = 300 becomes 0. Non-finite results give null.
     */
    private PointF screenToImage(float touchX, float touchY, int viewWidth, int viewHeight, int iw, int ih) {
        float scale = Math.min((float) viewWidth / iw, (float) viewHeight / ih);
        if (scale <= 0f) {
            return null;
        }
        float displayedW = iw * scale;
        float displayedH = ih * scale;
        float offsetX = (viewWidth - displayedW) * 0.5f;
        float offsetY = (viewHeight - displayedH) * 0.5f;
        float norX = (touchX - offsetX) / displayedW;
        float norY = (touchY - offsetY) / displayedH;
        if (!Float.isFinite(norX) || !Float.isFinite(norY)) {
            return null;
        }
        return new PointF(clamp(norX, 0f, 1f), clamp(norY, 0f, 1f));
    }

    private static boolean isSwirlMode(ReshapeMode mode) {
        return mode == ReshapeMode.SWELL || mode == ReshapeMode.TWIRL;
    }

    /**
     * Euclidean distance in normalized image units.
     */
    private static float distance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.hypot(dx, dy);
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
