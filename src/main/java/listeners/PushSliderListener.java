/*
 * Slider change listener that passes every value change, along with the slider and the fromUser
 * flag, to the static dispatchBrushSizeChanged of the panel view it wraps. It holds no other
 * state.
 */
package listeners;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;
import com.talrovan.magiceraser.views.BGEditImageReshapePanelView;

/** Hands the panel's slider changes to BGEditImageReshapePanelView.dispatchBrushSizeChanged. */
public final class PushSliderListener implements Slider.OnChangeListener {
    private final BGEditImageReshapePanelView view;

    public PushSliderListener(BGEditImageReshapePanelView view) {
        this.view = view;
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        BGEditImageReshapePanelView.dispatchBrushSizeChanged(view, slider, value, fromUser);
    }
}
