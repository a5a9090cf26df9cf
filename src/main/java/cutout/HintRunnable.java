package cutout;

import android.graphics.Bitmap;

import com.talrovan.magiceraser.activities.BGCutoutActivity;
import com.talrovan.magiceraser.models.HistoryItem;

/** Puts the mask refined from the hint strokes on the canvas as a new undo step and clears the hints. */
public final class HintRunnable implements Runnable {
    private final BGCutoutActivity activity;
    private final Bitmap mask;

    public HintRunnable(BGCutoutActivity activity, Bitmap mask) {
        this.activity = activity;
        this.mask = mask;
    }

    @Override
    public void run() {
        // The result may arrive after the screen was closed.
        if (activity.isFinishing()) return;
        activity.maskBitmap = mask;
        activity.cutoutCanvas.setMaskBitmap(mask);
        // Each refined mask becomes its own undo step, paired with the current image.
        activity.history.push(new HistoryItem(activity.imageBitmap, Bitmap.createBitmap(mask)));
        activity.setAiMode(true);
        activity.stopPulseAnimation();
        activity.updateActionButtons();
    }
}
