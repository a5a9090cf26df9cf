/*
 * A settings panel that edits the reflection of the text material currently selected in an
 * EditSession. setEditor must be called first: it stores the session and wires the three sliders
 * and the header toggle once. refreshFromEditor then copies the material's reflection values into
 * a local working copy and shows them on the controls. Each user slider move or toggle change
 * edits that working copy, copies it into the material's own parameters, redraws the canvas and
 * notifies the session.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.ReflectionParams;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;
import com.google.android.material.slider.Slider;

import editor.EditSession;

public class BGEditTextReflectionPanelView extends ConstraintLayout {

    private BGEditPanelHeaderView header;

    private Slider gradientSlider;
    private Slider opacitySlider;
    private Slider distanceSlider;

    private TextView gradientText;
    private TextView opacityText;
    private TextView distanceText;

    /**
     * Stays null until setEditor; every method that reaches the material or canvas returns early
     * while it is null.
     */
    private EditSession controller;
    /**
     * Working copy: edits reach the material only when applyParams copies these values into the
     * material's own parameter object.
     */
    private ReflectionParams params = new ReflectionParams();

    private boolean initialized = false;

    /**
     * -1 means nothing has been remembered yet; onToggleChanged tests savedGradient < 0 to choose
     * defaults instead of restoring.
     */
    private float savedGradient = -1f;
    private float savedOpacity = -1f;
    private float savedDistance = -1f;

    public BGEditTextReflectionPanelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.edit_panel_text_reflection, this, true);
        bindViews();
    }

    private void bindViews() {
        header = findViewById(R.id.panelHeader);

        gradientSlider = findViewById(R.id.reflection_gradient_slider);
        opacitySlider  = findViewById(R.id.reflection_opacity_slider);
        distanceSlider = findViewById(R.id.reflection_distance_slider);

        gradientText = findViewById(R.id.reflection_gradient_value_text);
        opacityText  = findViewById(R.id.reflection_opacity_value_text);
        distanceText = findViewById(R.id.reflection_distance_value_text);
    }

    /**
     * The flag ensures that later calls only swap the session and never add a second set of
     * listeners to the sliders.
     */
    public void setEditor(EditSession benzierController) {
        this.controller = benzierController;
        if (!initialized) {
            setupSliders();
            setupToggle();
            initialized = true;
        }

    }

    /**
     * Saved values are taken only while enabled, because a disabled material holds zeroed gradient
     * and opacity that would overwrite the remembered ones.
     */
    public void refreshFromEditor() {
        ReflectionParams p = getReflectionParams();
        if (p == null) return;

        params = p.clone();
        if (params.enabled) {
            savedGradient = params.gradient;
            savedOpacity  = params.opacity;
            savedDistance = params.distance;
        }
        // These programmatic setValue calls reach the change listener with fromUser false, so they
        // are not written back to the material.
        updateSliders();
        setEnabledChecked(params.enabled);
    }

    private void setupSliders() {
        setupSlider(gradientSlider, gradientText, 0f, 100f, this::setGradient);
        setupSlider(opacitySlider,  opacityText,  0f, 100f, this::setOpacity);
        // Distance alone may go below zero, down to -20.
        setupSlider(distanceSlider, distanceText, -20f, 100f, this::setDistance);
    }

    private void setupSlider(Slider slider, TextView valueText,
                             float min, float max, FloatValueListener setter) {
        if (slider == null) return;

        slider.setValueFrom(min);
        slider.setValueTo(max);
        slider.setStepSize(1f);

        // The listener keeps this slider's range and setter, so the three sliders share one
        // handler.
        slider.addOnChangeListener((s, v, fromUser) ->
                onSliderChanged(min, max, setter, valueText, s, v, fromUser));

        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                // Pending overlay work is flushed when a drag starts, before any value from the
                // drag is applied.
                commitCanvas();
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) { }
        });
    }

    private void onSliderChanged(float min, float max, FloatValueListener setter,
                                 TextView valueText, Slider slider, float value, boolean fromUser) {
        // Skips programmatic changes, such as those made by updateSliders.
        if (!fromUser || params == null) return;

        // Keeps the value inside this slider's range, e.g. 130 on the gradient slider becomes 100.
        float v = clamp(value, min, max);
        setter.onValueChanged(v);
        setPercentText(valueText, v);
        applyParams(params);
    }

    private void setGradient(float v) { params.gradient = v; }
    private void setOpacity(float v)  { params.opacity  = v; }
    private void setDistance(float v) { params.distance = v; }

    private void setupToggle() {
        if (header == null) return;
        header.setToggleVisible(true);
        header.setOnToggleChanged(this::onToggleChanged);
    }

    private void setEnabledChecked(boolean checked) {
        if (header == null) return;
        header.setToggleChecked(checked);
        setControlsEnabled(checked);
    }

    // Turning the reflection off remembers the last values so turning it on again restores them.
    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        if (params == null) params = new ReflectionParams();

        params.enabled = isChecked;
        if (isChecked) {
            // First enable with nothing remembered uses 100 gradient, 50 opacity and 0 distance,
            // and remembers them.
            if (savedGradient < 0) {
                params.gradient = 100f;
                params.opacity  = 50f;
                params.distance = 0f;

                savedGradient = params.gradient;
                savedOpacity  = params.opacity;
                savedDistance = params.distance;
            } else {
                params.gradient = savedGradient;
                params.opacity  = savedOpacity;
                params.distance = savedDistance;
            }
        } else {
            // Only positive gradient and opacity are remembered, so a value dragged to 0 keeps the
            // older one; e.g. gradient 40 and opacity 0 save 40 and leave savedOpacity at, say,
            // 50. Distance is always saved since 0 or negative values are valid.
            if (params.gradient > 0f) savedGradient = params.gradient;
            if (params.opacity  > 0f) savedOpacity  = params.opacity;
            savedDistance = params.distance;

            // Disabling zeroes gradient and opacity but leaves distance in place.
            params.gradient = 0f;
            params.opacity  = 0f;
        }

        setControlsEnabled(isChecked);
        updateSliders();
        applyParams(params);
    }

    private void setControlsEnabled(boolean enabled) {
        // Disabled controls are shown at half transparency as well as being made non-interactive.
        float alphaEnabled = enabled ? 1f : 0.5f;

        Slider[] sliders = new Slider[]{ gradientSlider, opacitySlider, distanceSlider };
        TextView[] texts = new TextView[]{ gradientText, opacityText, distanceText };

        for (Slider s : sliders) {
            if (s == null) continue;
            s.setEnabled(enabled);
            s.setAlpha(alphaEnabled);
        }

        for (TextView t : texts) {
            if (t == null) continue;
            t.setAlpha(alphaEnabled);
        }
    }

    private void updateSliders() {
        if (params == null) return;

        // Values are clamped to each slider's range before being set.
        float g = clamp(params.gradient, 0f, 100f);
        float o = clamp(params.opacity,  0f, 100f);
        float d = clamp(params.distance, -20f, 100f);

        // The sliders step by 1, so they are given whole numbers; e.g. 37.6 becomes 38.
        if (gradientSlider != null) gradientSlider.setValue(Math.round(g));
        if (opacitySlider  != null) opacitySlider.setValue(Math.round(o));
        if (distanceSlider != null) distanceSlider.setValue(Math.round(d));

        setPercentText(gradientText, g);
        setPercentText(opacityText,  o);
        setPercentText(distanceText, d);
    }

    private void setPercentText(TextView tv, float value) {
        if (tv == null) return;
        // Rounds to a whole number with a percent sign, e.g. 37.6 shows "38%" and -5 shows "-5%".
        tv.setText(String.format("%.0f%%", value));
    }

    /**
     * Copies values into the material's existing parameters rather than replacing that object,
     * then redraws before telling the session of the change.
     */
    private void applyParams(ReflectionParams newParams) {
        if (controller == null || newParams == null) return;

        ReflectionParams target = getReflectionParams();
        if (target == null) return;

        target.copyValue(newParams);

        refreshCanvas();
        controller.onParamsChanged();
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    private MECanvas getCanvas() {
        return (controller != null) ? controller.getCanvas() : null;
    }

    private void refreshCanvas() {
        MECanvas view = getCanvas();
        if (view != null) {
            view.redraw();
        }
    }

    /**
     * Called from the slider touch listener; does nothing when there is no canvas or overlay
     * controller.
     */
    private void commitCanvas() {
        if (controller == null) return;
        MECanvas view = getCanvas();
        if (view != null && view.overlayController != null) {
            view.overlayController.flush();
        }
    }

    /**
     * Only a TextMaterial yields reflection parameters; any other material, or no session, gives
     * null.
     */
    private ReflectionParams getReflectionParams() {
        if (controller == null) return null;
        MaterialBase mb = controller.getMaterial();
        if (mb instanceof TextMaterial) {
            return ((TextMaterial) mb).getReflectionParams();
        }
        return null;
    }

    /**
     * Setter callback that setupSlider uses to write one field of the working copy.
     */
    interface FloatValueListener {
        void onValueChanged(float value);
    }
}
