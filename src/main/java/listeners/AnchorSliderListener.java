/*
 * Slider change listener that passes every value change, together with the slider and the fromUser
 * flag, to the static dispatchStrengthChanged of the panel view given at construction. It holds no
 * other state.
 */
package listeners;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;
import com.talrovan.magiceraser.views.BGEditImageReshapePanelView;

/** Hands the panel's slider changes to BGEditImageReshapePanelView.dispatchStrengthChanged. */
public final class AnchorSliderListener implements Slider.OnChangeListener {
    private final BGEditImageReshapePanelView view;

    public AnchorSliderListener(BGEditImageReshapePanelView view) {
        this.view = view;
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        BGEditImageReshapePanelView.dispatchStrengthChanged(view, slider, value, fromUser);
    }
}
