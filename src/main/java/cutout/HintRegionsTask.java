/*
 * Works on a bitmap made from the current mask and applies the keep hints before the remove hints.
 * Each step samples its hint bitmap, enqueues a segment request on the main thread and blocks this
 * worker on the result. Any failure posts the retry flow as case 5 and leaves the activity's mask
 * unchanged. On success a HintRunnable holding the new mask is stored on the activity and posted.
 */
package cutout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.talrovan.magiceraser.activities.BGCutoutActivity;
import com.talrovan.magiceraser.models.SegmentResult;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.services.SegmentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * BGCutoutActivity's AI-assisted cut-out. On the executor it asks the server for the regions under the keep
 * (positive) and remove (negative) hint strokes of the uploaded photo, takes the first out of a copy of the mask
 * (which marks what the cut-out removes) and adds the second to it, then hands the new mask to the main thread.
 */
public final class HintRegionsTask implements Runnable {
    private final BGCutoutActivity activity;
    private final String mode;

    public HintRegionsTask(BGCutoutActivity activity, Executor executor, String mode, int which) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // All edits go into this bitmap, which HintRunnable later installs as the activity's mask.
        Bitmap mask = Bitmap.createBitmap(activity.maskBitmap);
        try {
            // The order matters: keep regions are cut out first and remove regions are drawn over
            // afterwards, so where both overlap the remove hint wins.
            apply(mask, activity.cutoutCanvas.positiveHintBitmap, PorterDuff.Mode.DST_OUT);
            apply(mask, activity.cutoutCanvas.negativeHintBitmap, PorterDuff.Mode.SRC_OVER);
        } catch (Exception e) {
            // future.get wraps a Volley failure in an ExecutionException, so its cause is passed
            // on; any other exception, such as the timeout, is wrapped in a new VolleyError.
            VolleyError error = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : new VolleyError(e);
            activity.mainHandler.post(() -> new UploadErrorListener(5, activity, mode).onErrorResponse(error));
            return;
        }
        activity.hintRunnable = new HintRunnable(activity, mask);
        activity.mainHandler.post(activity.hintRunnable);
    }

    private void apply(Bitmap mask, Bitmap hint, PorterDuff.Mode how) throws Exception {
        List<Point> points = new ArrayList<>();
        // The hint is sampled on a grid of about 64 steps along its longer side; for a 1024×768
        // hint the step is 16, giving at most 64×48 = 3072 points.
        int step = Math.max(1, Math.max(hint.getWidth(), hint.getHeight()) / 64);
        for (int y = 0; y < hint.getHeight(); y += step) {
            for (int x = 0; x < hint.getWidth(); x += step) {
                // Only the alpha byte is tested, so any pixel that is not fully transparent counts
                // as hinted.
                if (hint.getPixel(x, y) >>> 24 != 0) points.add(new Point(x, y));
            }
        }
        // With no hinted pixel no request is sent and the mask stays as it is.
        if (points.isEmpty()) return;
        RequestFuture<SegmentResult> future = RequestFuture.newFuture();
        SegmentTask task = new SegmentTask(activity.imageId, activity.imageBitmap, points, future, future);
        // 15 seconds per attempt, one retry, and a backoff multiplier of 1, so the timeout does
        // not grow.
        task.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 1f));
        // Enqueued on the main thread while this worker waits on the future below.
        activity.mainHandler.post(() -> NetworkQueueManager.getInstance().enqueueWithAuth(activity, task));
        // Waits at most 60 seconds; a timeout throws and ends run through its catch.
        Bitmap region = future.get(60, TimeUnit.SECONDS).getMask();
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(how));
        // The region is drawn at the origin without scaling, so it covers the mask exactly only
        // when both have the same size.
        new Canvas(mask).drawBitmap(region, 0, 0, paint);
    }
}
