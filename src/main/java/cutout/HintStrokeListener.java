package cutout;

import com.talrovan.magiceraser.activities.BGCutoutActivity;
import com.talrovan.magiceraser.views.editbackground.BGCutoutCanvas;

/** A finished hint stroke asks for the hint cut-out. The trailing int is R8's lambda-group case (2). */
public final class HintStrokeListener implements BGCutoutCanvas.OnHintStrokeCompleteListener {
    private final BGCutoutActivity activity;

    public HintStrokeListener(BGCutoutActivity activity, int which) {
        this.activity = activity;
    }

    @Override
    public void onHintStrokeComplete() {
        // The pulse starts before the request; HintRunnable or UploadErrorListener stops it.
        activity.startPulseAnimation();
        activity.startCutout();
    }
}
