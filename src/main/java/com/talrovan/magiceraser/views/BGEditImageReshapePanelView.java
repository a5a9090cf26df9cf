/*
 * Runs a reshape editing session for the selected image material: it keeps the brush, strength and
 * amount settings, shows them on sliders, and pushes them to the canvas. A session starts with
 * beginSession, which opens a history checkpoint, resets the settings and puts the canvas into
 * reshape mode. It ends through cancelSession or finishSession, which close the checkpoint and
 * return the canvas to select mode. The mode decides which strength and amount fields the shared
 * sliders edit. The updatingUi flag stops slider writes made by refreshUi from feeding back into
 * the change handlers.
 */
package com.talrovan.magiceraser.views;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;
import com.google.android.material.slider.Slider;

import listeners.AmountSliderListener;
import listeners.PushSliderListener;
import listeners.AnchorSliderListener;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;

public class BGEditImageReshapePanelView
        extends ConstraintLayout {

    /**
     * With the curve in sliderToBrushSize, slider 60 gives progress 0.6, 0.6^1.7 ≈ 0.4196, and 24
     * + 0.4196 × 636 ≈ 290.9, so the default brush shows as 60 on the slider.
     */
    private static final float DEFAULT_BRUSH_SIZE = sliderToBrushSize(60f);

    private BGEditPanelHeaderView header;
    private TextView pushButton;
    private TextView twirlButton;
    private TextView swellButton;
    private TextView restoreButton;

    private TextView brushSizeLabel;
    private TextView hintLabel;
    private TextView strengthLabel;
    private TextView modeLabel;
    private TextView percentLabel;

    private Slider brushSizeSlider;
    private Slider anchorStrengthSlider;
    private Slider amountSlider;
    private ConstraintLayout strengthPanel;
    private View progressOverlay;

    /**
     * Gives the panel both its canvas and its selected material; with no editor bound, getCanvas
     * and getSelectedImageMaterial return null and most actions do nothing.
     */
    private ImageEditor editor;

    /**
     * The mode picks which strength field the strength slider edits and whether the amount slider
     * has any effect: only SWELL and TWIRL keep an amount.
     */
    private ReshapeMode mode = ReshapeMode.PUSH;
    private float brushSize = DEFAULT_BRUSH_SIZE;
    private float pushStrength = 0.55f;
    private float restoreStrength = 0.50f;
    private float anchorStrength = 0.60f;
    private float swellAmount = 0f;
    private float twirlAmount = 0f;

    /**
     * A point reported by the canvas, falling back to (0.5, 0.5) when the canvas reports none; it
     * is passed to setReshapeSettings.
     */
    private PointF anchorPoint;
    private boolean active = false;
    /**
     * Set only while refreshUi writes slider values; every change handler returns early while it
     * is set, so programmatic updates are not treated as edits.
     */
    private boolean updatingUi = false;
    private boolean initialized = false;
    /**
     * True from finishSession until the finalize callback or a reset; it blocks a second finish
     * and any restore while the canvas is finalizing.
     */
    private boolean finalizing = false;
    /**
     * pendingFinish and pendingKeepResult record the outcome of finalizeReshape, so cancelSession
     * uses that result instead of asking the canvas whether it has changes.
     */
    private boolean pendingFinish = false;
    private boolean pendingKeepResult = false;
    /**
     * True while the anchor strength slider is being dragged; one begin/end adjust pair then wraps
     * the whole drag instead of each value change.
     */
    private boolean anchorStrengthDragging = false;

    /**
     * Copy of the material's reshape params taken at session start; restoreSavedState copies it
     * back. It is null outside a session.
     */
    private ReshapeParams savedState;
    /**
     * Id of the material being edited, used to ignore updates and restores aimed at a different
     * selected material.
     */
    private String materialId;
    private boolean amountDragging = false;

    public BGEditImageReshapePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation attaches the layout to this view, so findViewById in bindViews can resolve the
        // children. Any id missing from the layout leaves a null field, which is why every later
        // use is null-checked.
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.bg_edit_image_reshape_panel,
                this,
                true
        );

        bindViews();
    }

    private void bindViews() {
        header = findViewById(R.id.headerView);
        pushButton = findViewById(R.id.btnPush);
        twirlButton = findViewById(R.id.btnTwirl);
        swellButton = findViewById(R.id.btnSwell);
        restoreButton = findViewById(R.id.btnRestore);

        brushSizeLabel = findViewById(R.id.tvBrushSizeValue);
        hintLabel = findViewById(R.id.tvHint);
        strengthLabel = findViewById(R.id.tvStrengthValue);
        modeLabel = findViewById(R.id.tvModeValue);
        percentLabel = findViewById(R.id.tvAmountValue);

        brushSizeSlider = findViewById(R.id.sliderBrushSize);
        anchorStrengthSlider = findViewById(R.id.sliderStrength);
        strengthPanel = findViewById(R.id.layoutStrength);
        amountSlider = findViewById(R.id.sliderAmount);
        progressOverlay = findViewById(R.id.layoutProgressOverlay);
    }

    /**
     * Click and slider listeners are wired only on the first call, because addOnChangeListener and
     * addOnSliderTouchListener add to a list and a second call would fire each handler twice.
     * Later calls only swap the editor and refresh the controls.
     */
    public void bindEditor(ImageEditor editor) {
        this.editor = editor;

        if (!initialized) {
            bindHeader();
            bindModeButtons();
            setupSliders();
            initialized = true;
        }

        refreshUi();
    }

    /**
     * Needs both a canvas and a selected ImageMaterial, or it returns without starting. The params
     * clone is the baseline for the header restore button. The checkpoint opened here is closed by
     * resetSession under the same label. resetState runs before the material is attached, so
     * values left from an earlier session never reach the new one.
     */
    public void beginSession() {
        MECanvas canvas = getCanvas();
        ImageMaterial material = getSelectedImageMaterial();

        if (canvas == null || material == null) {
            return;
        }

        active = true;
        finalizing = false;
        pendingFinish = false;
        pendingKeepResult = false;
        setFinalizing(false);
        materialId = material.getId();
        // The clone keeps later edits to the material's live params from changing the saved
        // baseline.
        savedState = material.getReshapeParams().clone();

        if (canvas.history != null) {
            canvas.history.beginCheckpoint("RESHAPE_SESSION_CHECKPOINT");
        }

        // These canvas callbacks are removed again in resetSession, so the canvas stops calling
        // into the panel once the session is over.
        canvas.setOnReshapeMaterialChangedListener(this::onMaterialChanged);
        canvas.setOnReshapeAnchorControlsResetListener(this::resetAnchorAmounts);
        resetState(canvas);
        canvas.setSelectionLocked(true);
        canvas.setReshapeMaterial(material);
        canvas.setManageButtonForceHidden(true);
        canvas.setInteractionMode(MECanvas.InteractionMode.RESHAPE);

        applyToCanvas(canvas);

        if (editor != null) {
            editor.onPanelStateChanged();
        }
    }

    /**
     * Ends the session without finalizing. If finishSession already got a result, that result
     * decides whether the checkpoint stays. Otherwise the canvas's own change flag decides, and
     * with no canvas keepResult is false.
     */
    public void cancelSession() {
        if (!active) {
            return;
        }

        MECanvas canvas = getCanvas();

        if (canvas != null) {
            anchorPoint = canvas.getReshapeActiveUnitPoint();
        }

        boolean keepResult = pendingFinish
                ? pendingKeepResult
                : canvas != null && canvas.hasReshapeChanges();

        resetSession(canvas, keepResult);
    }

    /**
     * Forwards material updates to the editor only while a session is active and the selection is
     * still the material the session started on.
     */
    public void onMaterialUpdated() {
        if (!active) {
            return;
        }

        MaterialBase selectedMaterial = getSelectedImageMaterial();

        if (selectedMaterial == null
                || materialId == null
                || !materialId.equals(selectedMaterial.getId())) {
            return;
        }

        if (editor != null) {
            editor.onPanelStateChanged();
        }
    }

    private void bindHeader() {
        if (header == null) {
            return;
        }

        header.setTitle(getResources().getString(R.string.reshape_title));
        header.setDoneVisible(true);
        header.setOnDoneClickListener(this::onDoneClicked);
        header.setRestoreVisible(true);
        header.setOnRestoreClickListener(this::onRestoreClicked);
    }

    private void bindModeButtons() {
        if (pushButton != null) {
            pushButton.setOnClickListener(this::onPushClicked);
        }

        if (twirlButton != null) {
            twirlButton.setOnClickListener(this::onTwirlClicked);
        }

        if (swellButton != null) {
            swellButton.setOnClickListener(this::onSwellClicked);
        }

        if (restoreButton != null) {
            restoreButton.setOnClickListener(this::onRestoreModeClicked);
        }
    }

    /**
     * Brush and strength sliders run 0..100 in whole steps. The amount slider runs -100..100 so
     * that negative values are allowed. The touch listeners on the strength and amount sliders
     * open an anchor adjust when a drag starts and close it when the drag ends, but only in anchor
     * modes.
     */
    private void setupSliders() {
        if (brushSizeSlider != null) {
            brushSizeSlider.setValueFrom(0f);
            brushSizeSlider.setValueTo(100f);
            brushSizeSlider.setStepSize(1f);
            brushSizeSlider.setTickVisible(false);
            brushSizeSlider.addOnChangeListener(new PushSliderListener(this));
        }

        if (anchorStrengthSlider != null) {
            anchorStrengthSlider.setValueFrom(0f);
            anchorStrengthSlider.setValueTo(100f);
            anchorStrengthSlider.setStepSize(1f);
            anchorStrengthSlider.setTickVisible(false);
            anchorStrengthSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider o) {
                    // The touch callbacks hand off to helper methods in this anonymous class that
                    // set the drag flag and bracket the drag.
                    onStartTracking((Slider) o);
                }

                @Override
                public void onStopTrackingTouch(Slider o) {
                    onStopTracking((Slider) o);
                }

                public void onStartTracking(Slider slider) {
                    anchorStrengthDragging = true;
                    MECanvas canvas = getCanvas();

                    if (canvas != null && isAnchorMode(mode)) {
                        canvas.beginReshapeAnchorAdjust();
                    }
                }

                public void onStopTracking(Slider slider) {
                    anchorStrengthDragging = false;
                    MECanvas canvas = getCanvas();

                    if (canvas != null && isAnchorMode(mode)) {
                        canvas.endReshapeAnchorAdjust();
                    }
                }
            });
            // Listener objects get this view and reach the private handlers through the public
            // static dispatch methods below.
            anchorStrengthSlider.addOnChangeListener(new AnchorSliderListener(this));
        }

        if (amountSlider != null) {
            amountSlider.setValueFrom(-100f);
            amountSlider.setValueTo(100f);
            amountSlider.setStepSize(1f);
            amountSlider.setTickVisible(false);
            amountSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider o) {
                    onStartTracking((Slider) o);
                }

                @Override
                public void onStopTrackingTouch(Slider o) {
                    onStopTracking((Slider) o);
                }

                public void onStartTracking(Slider slider) {
                    amountDragging = true;
                    MECanvas canvas = getCanvas();

                    if (canvas != null && isAnchorMode(mode)) {
                        canvas.beginReshapeAnchorAdjust();
                    }
                }

                public void onStopTracking(Slider slider) {
                    amountDragging = false;
                    MECanvas canvas = getCanvas();

                    if (canvas != null && isAnchorMode(mode)) {
                        canvas.endReshapeAnchorAdjust();
                    }
                }
            });
            amountSlider.setLabelFormatter(this::formatPercent);
            amountSlider.addOnChangeListener(new AmountSliderListener(this));
        }
    }

    /**
     * The three static dispatchers exist so listener classes outside this view can call its
     * private change handlers; each forwards its arguments unchanged.
     */
    public static void dispatchStrengthChanged(BGEditImageReshapePanelView view, Slider slider, float value, boolean fromUser) {
        view.onStrengthChanged(slider, value, fromUser);
    }

    public static void dispatchBrushSizeChanged(BGEditImageReshapePanelView view, Slider slider, float value, boolean fromUser) {
        view.onBrushSizeChanged(slider, value, fromUser);
    }

    public static void dispatchAmountChanged(BGEditImageReshapePanelView view, Slider slider, float value, boolean fromUser) {
        view.onAmountChanged(slider, value, fromUser);
    }

    private void onPushClicked(View view) {
        changeMode(ReshapeMode.PUSH);
    }

    private void onTwirlClicked(View view) {
        changeMode(ReshapeMode.TWIRL);
    }

    private void onSwellClicked(View view) {
        changeMode(ReshapeMode.SWELL);
    }

    private void onRestoreModeClicked(View view) {
        changeMode(ReshapeMode.RESTORE);
    }

    private void onDoneClicked(View view) {
        finishSession();
    }

    private void onRestoreClicked(View view) {
        restoreSavedState();
    }

    /**
     * Choosing the current mode again does nothing. Leaving an anchor mode commits the anchor, and
     * entering one zeroes both amounts and resets the anchor. For example, going from SWELL to
     * TWIRL first commits the swell, then starts the twirl at 0, so one effect does not carry into
     * the other.
     */
    private void changeMode(ReshapeMode newMode) {
        if (mode == newMode) {
            return;
        }

        MECanvas canvas = getCanvas();
        ReshapeMode previousMode = mode;

        if (canvas != null && isAnchorMode(previousMode)) {
            canvas.commitReshapeAnchor(false);
        }

        if (isAnchorMode(newMode)) {
            swellAmount = 0f;
            twirlAmount = 0f;

            if (canvas != null) {
                canvas.resetReshapeAnchor();
                canvas.refreshReshapeAnchor();
            }
        }

        mode = newMode;
        captureActivePoint(canvas);
        ensureAnchorPoint(canvas);
        applyToCanvas(canvas);
        refreshUi();
    }

    /**
     * Converts the -100..100 slider value to -1..1; for example, 35 becomes 0.35. That value goes
     * to swellAmount or twirlAmount in those modes and is ignored in all others.
     */
    private void onAmountChanged(Slider slider, float sliderValue, boolean fromUser) {
        if (updatingUi) {
            return;
        }

        MECanvas canvas = getCanvas();
        ensureAnchorPoint(canvas);

        float value = clamp(
                sliderValue / 100f,
                -1f,
                1f
        );

        // Changes made without a drag, such as a tap on the track, get their own begin/end adjust
        // pair. During a drag the touch listener already holds one open.
        boolean liveAmount = canvas != null && isAnchorMode(mode) && !amountDragging;

        if (liveAmount) {
            canvas.beginReshapeAnchorAdjust();
        }

        applyAnchorAmount(value, canvas);

        if (liveAmount) {
            canvas.endReshapeAnchorAdjust();
        }

        updateLabels();
    }

    /**
     * In anchor modes the current anchor is committed and its amount cleared before the size
     * changes, so the new brush starts from zero amount. refreshUi then moves the amount slider
     * back without firing onAmountChanged.
     */
    private void onBrushSizeChanged(Slider slider, float sliderValue, boolean fromUser) {
        if (updatingUi) {
            return;
        }

        MECanvas canvas = getCanvas();

        if (canvas != null && isAnchorMode(mode)) {
            canvas.commitReshapeAnchor(false);
            clearAmounts(canvas);
        }

        brushSize = brushSizeFromValue(sliderValue);

        if (canvas != null) {
            canvas.setReshapeBrushSize(brushSize);
        }

        refreshUi();
    }

    /**
     * Divides by 100, so slider 55 becomes 0.55. The mode decides which strength field and canvas
     * setter receive it: RESTORE goes to restore, the four anchor modes share one anchor strength,
     * and PUSH and any other mode go to push.
     */
    private void onStrengthChanged(Slider slider, float sliderValue, boolean fromUser) {
        if (updatingUi) {
            return;
        }

        float value = sliderValue / 100f;

        MECanvas canvas = getCanvas();
        boolean liveAmount = canvas != null && isAnchorMode(mode) && !anchorStrengthDragging;

        if (liveAmount) {
            canvas.beginReshapeAnchorAdjust();
        }

        switch (mode) {
            case RESTORE:
                restoreStrength = value;

                if (canvas != null) {
                    canvas.setReshapeRestoreStrength(value);
                }

                break;

            case SWELL:
            case TWIRL:
            case BLOAT:
            case PINCH:
                anchorStrength = value;

                if (canvas != null) {
                    canvas.setReshapeAnchorStrength(value);
                }

                break;

            case PUSH:
            default:
                pushStrength = value;

                if (canvas != null) {
                    canvas.setReshapePushStrength(value);
                }
                break;
        }

        if (liveAmount) {
            canvas.endReshapeAnchorAdjust();
        }

        updateLabels();
    }

    /**
     * Writes the current state into every control while updatingUi is set. The finally block
     * clears the flag even if a setter throws, since a flag left set would make every later slider
     * change be ignored.
     */
    private void refreshUi() {
        updatingUi = true;

        try {
            updateModeButtons();

            if (brushSizeSlider != null) {
                brushSizeSlider.setValue(getBrushSizePercent());
            }

            if (anchorStrengthSlider != null) {
                anchorStrengthSlider.setValue(getStrengthPercent());
            }

            if (amountSlider != null) {
                // The amount is clamped to the slider's -100..100 range before it is set on the
                // slider.
                amountSlider.setValue(getClampedAmount());
            }

            if (strengthPanel != null) {
                // The amount controls are shown only in anchor modes, the only modes where an
                // amount is applied.
                strengthPanel.setVisibility(isAnchorMode(mode)
                        ? View.VISIBLE
                        : View.GONE);
            }

            if (modeLabel != null) {
                modeLabel.setText(getModeTitleResId());
            }

            updateLabels();
        } finally {
            updatingUi = false;
        }
    }

    private void updateModeButtons() {
        setButtonSelected(pushButton, mode == ReshapeMode.PUSH);
        setButtonSelected(twirlButton, mode == ReshapeMode.TWIRL);
        setButtonSelected(swellButton, mode == ReshapeMode.SWELL);
        setButtonSelected(restoreButton, mode == ReshapeMode.RESTORE);
    }

    /**
     * The strength label uses the same format string as the brush label. The amount label shows
     * the rounded percent, so for example 0.42 shows as 42.
     */
    private void updateLabels() {
        if (brushSizeLabel != null) {
            brushSizeLabel.setText(
                    getContext().getString(
                            R.string.reshape_brush_value,
                            Math.round(getBrushSizePercent())
                    )
            );
        }

        if (hintLabel != null) {
            hintLabel.setText(R.string.reshape_hint);
        }

        if (strengthLabel != null) {
            strengthLabel.setText(
                    getContext().getString(
                            R.string.reshape_brush_value,
                            Math.round(getCurrentStrength())
                    )
            );
        }

        if (percentLabel != null) {
            percentLabel.setText(
                    getContext().getString(
                            R.string.reshape_amount_value,
                            getAmountPercent()
                    )
            );
        }
    }

    /**
     * Refreshes the anchor point from the canvas, or fills it in when none exists, then sends
     * every setting in one call, so the canvas gets a consistent set after a mode change, a
     * restore or a session start.
     */
    private void applyToCanvas(MECanvas canvas) {
        if (canvas == null) {
            return;
        }

        captureActivePoint(canvas);
        ensureAnchorPoint(canvas);

        canvas.setReshapeSettings(
                brushSize,
                pushStrength,
                restoreStrength,
                anchorStrength,
                mode,
                anchorPoint,
                swellAmount,
                twirlAmount
        );
    }

    private float brushSizeFromValue(float value) {
        return sliderToBrushSize(value);
    }

    /**
     * Rounds the inverse-mapped slider position; for example, the default size ≈290.9 maps back to
     * 60.
     */
    private float getBrushSizePercent() {
        return Math.round(getBrushSliderValue());
    }

    // Inverse of sliderToBrushSize: maps the brush size back to a 0..100 slider position.
    private float getBrushSliderValue() {
        return (float) Math.pow(
                (clamp(brushSize, 24f, 660f) - 24f)
                        / Math.max(1f, 636f),
                1.0f / 1.7f
        ) * 100f + 0f;
    }

    private float getStrengthPercent() {
        return Math.round(getCurrentStrength());
    }

    /**
     * Clamping keeps the value inside the amount slider's -100..100 range.
     */
    private float getClampedAmount() {
        return clamp(
                getAmountPercent(),
                -100f,
                100f
        );
    }

    /**
     * Returns a percent, 0..100 for strengths stored as 0..1. It uses the same mode grouping as
     * onStrengthChanged, so the slider and label show the field that slider edits.
     */
    private float getCurrentStrength() {
        float value = 0f;

        switch (mode) {
            case RESTORE:
                value = restoreStrength;
                break;

            case SWELL:
            case TWIRL:
            case BLOAT:
            case PINCH:
                value = anchorStrength;
                break;

            case PUSH:
            default:
                value = pushStrength;
                break;
        }

        return value * 100f;
    }

    /**
     * Only SWELL and TWIRL keep an amount; every other mode reads 0, so the amount slider sits at
     * 0 there.
     */
    private float getCurrentAmount() {
        switch (mode) {
            case SWELL:
                return swellAmount;

            case TWIRL:
                return twirlAmount;

            case RESTORE:
            case BLOAT:
            case PINCH:
            case PUSH:
            default:
                return 0f;
        }
    }

    private int getAmountPercent() {
        return Math.round(getCurrentAmount() * 100f);
    }

    /**
     * SWELL gets the swell title and every other mode gets the twirl title.
     */
    private int getModeTitleResId() {
        return mode == ReshapeMode.SWELL
                ? R.string.reshape_mode_swell
                : R.string.reshape_mode_twirl;
    }

    /**
     * Stores the value in swellAmount or twirlAmount and forwards it to the canvas for SWELL and
     * TWIRL; in every other mode nothing changes.
     */
    private void applyAnchorAmount(float value, MECanvas canvas) {
        switch (mode) {
            case SWELL:
                swellAmount = value;
                if (canvas != null) {
                    canvas.setReshapeSwellAmount(value);
                }
                break;

            case TWIRL:
                twirlAmount = value;
                if (canvas != null) {
                    canvas.setReshapeTwirlAmount(value);
                }
                break;

            case RESTORE:
            case BLOAT:
            case PINCH:
            case PUSH:
            default:
                break;
        }
    }

    /**
     * Zeroes only the amount of the current mode, in both the field and the canvas, so the other
     * anchor mode's amount stays as it was.
     */
    private void clearAmounts(MECanvas canvas) {
        switch (mode) {
            case SWELL:
                swellAmount = 0f;
                if (canvas != null) {
                    canvas.setReshapeSwellAmount(0f);
                }
                break;

            case TWIRL:
                twirlAmount = 0f;
                if (canvas != null) {
                    canvas.setReshapeTwirlAmount(0f);
                }
                break;

            case RESTORE:
            case BLOAT:
            case PINCH:
            case PUSH:
            default:
                break;
        }
    }

    /**
     * Canvas callback: puts the anchor strength back to 0.60 and both amounts to 0, matching
     * resetState. It then updates only the controls, without pushing these values back to the
     * canvas.
     */
    private void resetAnchorAmounts() {
        anchorStrength = 0.60f;
        swellAmount = 0f;
        twirlAmount = 0f;
        refreshUi();
    }

    /**
     * SWELL, TWIRL, BLOAT and PINCH act around an anchor point; PUSH and RESTORE are treated as
     * plain brush modes.
     */
    private boolean isAnchorMode(ReshapeMode m) {
        return m == ReshapeMode.SWELL
                || m == ReshapeMode.TWIRL
                || m == ReshapeMode.BLOAT
                || m == ReshapeMode.PINCH;
    }

    /**
     * Overwrites the stored anchor only when the canvas reports a point, so a null from the canvas
     * keeps the last known one.
     */
    private void captureActivePoint(MECanvas canvas) {
        if (canvas == null) {
            return;
        }

        PointF activePoint = canvas.getReshapeActiveUnitPoint();

        if (activePoint != null) {
            anchorPoint = activePoint;
        }
    }

    /**
     * Fills in the anchor only when none is stored yet, using the canvas point or (0.5, 0.5).
     */
    private void ensureAnchorPoint(MECanvas canvas) {
        if (anchorPoint == null && canvas != null) {
            anchorPoint = getActivePoint(canvas);
        }
    }

    /**
     * Requires a non-null canvas, because it calls the canvas directly; beginSession checks this
     * before calling. Every value here matches a field initializer, so each session starts from
     * the same defaults.
     */
    private void resetState(MECanvas canvas) {
        mode = ReshapeMode.PUSH;
        brushSize = DEFAULT_BRUSH_SIZE;
        pushStrength = 0.55f;
        restoreStrength = 0.50f;
        anchorStrength = 0.60f;
        swellAmount = 0f;
        twirlAmount = 0f;
        anchorPoint = getActivePoint(canvas);
        canvas.resetReshapeAnchor();
        canvas.refreshReshapeAnchor();
    }

    /**
     * Removes the canvas callbacks, restores select mode, selection and the manage button, and
     * closes the checkpoint. All session fields are cleared afterwards, so active stays false and
     * later calls to cancelSession or onMaterialUpdated return at once.
     */
    private void resetSession(MECanvas canvas, boolean keepResult) {
        if (canvas != null) {
            canvas.setOnReshapeMaterialChangedListener(null);
            canvas.setOnReshapeAnchorControlsResetListener(null);
            canvas.setInteractionMode(MECanvas.InteractionMode.SELECT);
            canvas.endReshapeSession();
            canvas.setSelectionLocked(false);
            canvas.setManageButtonForceHidden(false);

            if (canvas.history != null) {
                canvas.history.endCheckpoint("RESHAPE_SESSION_CHECKPOINT");

                // Drop the session checkpoint if nothing was kept and it is still the latest entry.
                if (!keepResult
                        && canvas.history.getLastEntry() != null
                        && "RESHAPE_SESSION_CHECKPOINT".equals(canvas.history.getLastEntry().getLabel())) {
                    canvas.history.undo();
                }
            }
        }

        active = false;
        finalizing = false;
        pendingFinish = false;
        pendingKeepResult = false;
        materialId = null;
        savedState = null;
        setFinalizing(false);

        if (editor != null) {
            editor.onPanelStateChanged();
        }
    }

    /**
     * Finalizing runs asynchronously. The overlay and disabled controls stay until
     * onSessionFinished or a reset clears the flag, and the finalizing check makes repeated Done
     * taps do nothing. Without a canvas there is nothing to finalize, so the panel just asks the
     * editor to close.
     */
    private void finishSession() {
        if (finalizing || !active) {
            return;
        }

        MECanvas canvas = getCanvas();

        if (canvas == null) {
            if (editor != null) {
                editor.closeActivePanel();
            }
            return;
        }

        // The anchor point is read before finalizing so it reflects the canvas state at the moment
        // Done was tapped.
        anchorPoint = canvas.getReshapeActiveUnitPoint();
        setFinalizing(true);
        canvas.finalizeReshape(keepResult -> onSessionFinished(canvas, keepResult));
    }

    /**
     * If the session already ended before this callback arrived, it only removes the overlay.
     * Otherwise it records the result for cancelSession, then asks the editor to close the panel.
     * With no editor, it resets the session itself using that result.
     */
    private void onSessionFinished(MECanvas canvas, boolean keepResult) {
        if (!active) {
            setFinalizing(false);
            return;
        }

        pendingKeepResult = keepResult;
        pendingFinish = true;

        if (editor != null) {
            editor.closeActivePanel();
        } else {
            resetSession(canvas, keepResult);
        }
    }

    /**
     * Works only outside finalizing and only when the selected material is the one the session
     * started on. Copying the clone back leaves savedState untouched, so restore can be used more
     * than once.
     */
    private void restoreSavedState() {
        if (finalizing) {
            return;
        }

        ImageMaterial material = getSelectedImageMaterial();

        if (material == null
                || savedState == null
                || materialId == null
                || !materialId.equals(material.getId())) {
            return;
        }

        material.setReshapeParams(savedState.clone());

        swellAmount = 0f;
        twirlAmount = 0f;

        MECanvas canvas = getCanvas();

        if (canvas != null) {
            // The material's params were swapped in place, so the canvas reloads the material
            // before the settings are sent again.
            canvas.reloadReshapeMaterial();
            ensureAnchorPoint(canvas);
            applyToCanvas(canvas);
        }

        refreshUi();

        if (editor != null) {
            editor.onPanelStateChanged();
        }
    }

    /**
     * One flag drives the progress overlay and the enabled state of all actions, so they cannot
     * disagree.
     */
    private void setFinalizing(boolean value) {
        finalizing = value;

        if (progressOverlay != null) {
            progressOverlay.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        setActionsEnabled(!value);
    }

    /**
     * Covers the mode buttons, all three sliders and the header's Done and restore views; each is
     * skipped if null.
     */
    private void setActionsEnabled(boolean enabled) {
        setControlEnabled(pushButton, enabled);
        setControlEnabled(twirlButton, enabled);
        setControlEnabled(swellButton, enabled);
        setControlEnabled(restoreButton, enabled);
        setControlEnabled(brushSizeSlider, enabled);
        setControlEnabled(anchorStrengthSlider, enabled);
        setControlEnabled(amountSlider, enabled);

        if (header != null) {
            setControlEnabled(header.getDoneView(), enabled);
            setControlEnabled(header.getRestoreView(), enabled);
        }
    }

    private void setButtonSelected(TextView button, boolean selected) {
        if (button == null) {
            return;
        }

        button.setSelected(selected);
    }

    /**
     * Disabled controls are also dimmed to 0.6 alpha, so they look inactive as well as ignoring
     * input.
     */
    private void setControlEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.6f);
    }

    /**
     * Label formatter for the amount slider thumb; it rounds to a whole percent, so -42.6 shows as
     * -43.
     */
    private String formatPercent(float value) {
        int percent = Math.round(value);
        return getContext().getString(R.string.reshape_amount_value, percent);
    }

    // Maps a 0..100 slider position to a brush size of 24..660 along a 1.7 power curve.
    private static float sliderToBrushSize(float value) {
        // Progress is clamped to 0..1, so slider values outside 0..100 still give sizes within
        // 24..660.
        float progress = clamp((value - 0f) / Math.max(1f, 100f), 0f, 1f);
        float curved = (float) Math.pow(progress, 1.7f);

        return 24f + curved * (660f - 24f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Canvas callback; it calls getId on material, so it expects a non-null material. Only changes
     * to the session's material reach the editor.
     */
    private void onMaterialChanged(ImageMaterial material) {
        if (materialId != null && materialId.equals(material.getId()) && editor != null) {
            editor.onPanelStateChanged();
        }
    }

    private MECanvas getCanvas() {
        if (editor == null) {
            return null;
        }

        return editor.getCanvas();
    }

    /**
     * Returns null both when no editor is bound and when the selection is not an ImageMaterial,
     * and callers treat both cases the same way.
     */
    private ImageMaterial getSelectedImageMaterial() {
        if (editor == null) {
            return null;
        }

        MaterialBase selectedMaterial = editor.getSelectedMaterial();

        if (selectedMaterial instanceof ImageMaterial) {
            return (ImageMaterial) selectedMaterial;
        }

        return null;
    }

    /**
     * Falls back to (0.5, 0.5) when the canvas has no active point, so the anchor is never null
     * once this runs.
     */
    private PointF getActivePoint(MECanvas canvas) {
        PointF activePoint = canvas.getReshapeActiveUnitPoint();

        if (activePoint != null) {
            return activePoint;
        }

        return new PointF(0.5f, 0.5f);
    }
}
