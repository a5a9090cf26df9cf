/*
 * Closes the first-start tutorial by undoing its dimming. It restores the status bar colour, makes
 * the overlay transparent and no longer clickable, removes the buttons' backdrop, and hides the
 * text and the tutorial view.
 */
package cutout;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGCutoutActivity;

/** A tap on the first-start tutorial closes it. The trailing int is R8's lambda-group case (0). */
public final class OverlayTutorClickListener implements View.OnClickListener {
    private final BGCutoutActivity activity;

    public OverlayTutorClickListener(BGCutoutActivity activity, int which) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Returns the status bar to the screen's background colour.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.background));
        activity.overlayView.setBackgroundColor(Color.TRANSPARENT);
        activity.overlayView.setClickable(false);
        activity.buttonsLayout.setBackground(null);
        activity.tutorText.setVisibility(View.GONE);
        activity.overlayTutorView.setVisibility(View.GONE);
    }
}
