/*
 * Decodes the photo on the calling worker thread, then loads the mask at the photo's width and
 * height, and posts both to the handler, whose thread applies them to the activity. There, a
 * missing photo or mask stops the pulse and closes the screen. Otherwise the one decoded bitmap
 * becomes the original, working and re-upload image, and a new history starts from it and the
 * mask.
 */
package cutout;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.talrovan.magiceraser.activities.BGCutoutActivity;
import com.talrovan.magiceraser.models.History;
import com.talrovan.magiceraser.models.HistoryItem;
import com.talrovan.magiceraser.utils.ImageUtil;

import java.util.concurrent.Executor;

/**
 * Loads the cut-out screen's photo and its raw ALPHA_8 mask off the main thread, then puts them on the canvas
 * and starts the undo history. The trailing int is R8's lambda-group case; this class holds case 0.
 */
public final class BitmapLoadTask implements Runnable {
    private final BGCutoutActivity activity;
    private final Uri originalUri;
    private final Uri maskUri;
    private final Handler handler;

    public BitmapLoadTask(BGCutoutActivity activity, Uri originalUri, Uri maskUri, Handler handler, Executor executor, int which) {
        this.activity = activity;
        this.originalUri = originalUri;
        this.maskUri = maskUri;
        this.handler = handler;
    }

    @Override
    public void run() {
        Bitmap original;
        // Any exception while decoding counts as a failed load: original becomes null and no mask
        // load is attempted.
        try {
            original = ImageUtil.loadBitmap(originalUri);
        } catch (Exception e) {
            original = null;
        }
        Bitmap mask = original == null ? null : activity.loadAlphaMask(maskUri, original.getWidth(), original.getHeight());
        // Copied into a local that is never reassigned so the lambda can capture it, since
        // original is reassigned in the catch.
        Bitmap loaded = original;
        handler.post(() -> show(loaded, mask));
    }

    private void show(Bitmap original, Bitmap mask) {
        // A screen that is already closing gets nothing assigned.
        if (activity.isFinishing()) return;
        if (original == null || mask == null) {
            activity.stopPulseAnimation();
            activity.finish();
            return;
        }
        activity.originalBitmap = original;
        activity.imageBitmap = original;
        activity.reuploadBitmap = original;
        activity.maskBitmap = mask;
        // Each successful load replaces the history, so the first undo step is the photo with its
        // starting mask.
        activity.history = new History<>(new HistoryItem(original, Bitmap.createBitmap(mask)));
        activity.cutoutCanvas.setImageBitmap(original);
        activity.cutoutCanvas.setMaskBitmap(mask);
        activity.cutoutCanvas.requestLayout();
        activity.cutoutCanvas.invalidate();
        // Reapplies the activity's current aiMode now that the canvas has a mask.
        activity.setAiMode(activity.aiMode);
        activity.stopPulseAnimation();
        activity.updateActionButtons();
    }
}
