/*
 * Exports a DrawBoard to a Bitmap by running a RenderCore on the GL thread of an EglRenderThread.
 * renderBitmap checks the size and starts the host, then hands a task to host.post, which runs it
 * on the GL thread and waits for it to finish. That task builds the renderer once and retries the
 * export at shrinking sizes. The renderer and its initialized flag are touched only inside tasks
 * given to host.post.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.utils.graphics.RenderCore;

public final class CanvasExporter {
    private static final String TAG = "MECanvas";
    private static final int EXPORT_ATTEMPTS = 6;
    private static final float RETRY_SCALE = 0.75f;

    private final EglRenderThread host;
    private final Context context;
    private boolean initialized;
    private RenderCore renderer;

    public CanvasExporter(EglRenderThread host, Context context) {
        this.host = host;
        this.context = context.getApplicationContext();
    }

    /**
     * Builds the renderer once and replays the surface callbacks at 2x2, the size of the host's
     * pbuffer. On any error it clears both fields and returns false, so the next export tries
     * again.
     */
    private boolean initRenderer() {
        if (initialized) return true;
        try {
            renderer = new RenderCore(context);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 2, 2);
            initialized = true;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "render.export.core.init.fail", t);
            renderer = null;
            initialized = false;
            return false;
        }
    }

    /**
     * Only drops the reference; the next export builds a new RenderCore through initRenderer.
     */
    private void releaseRenderer() {
        if (renderer != null) renderer = null;
        initialized = false;
    }

    /**
     * The result goes out through a one-slot array because a Runnable cannot return a value.
     */
    private void renderInto(Bitmap[] holder, DrawBoard board, int width, int height) {
        holder[0] = renderWithRetry(board, width, height);
    }

    // Tries the export up to EXPORT_ATTEMPTS times, shrinking each side by RETRY_SCALE after a failure.
    // Returns null if the renderer cannot be set up or every attempt fails.
    private Bitmap renderWithRetry(DrawBoard board, int width, int height) {
        if (!initRenderer()) return null;
        // The start time covers all attempts, so the done log reports the total, including failed
        // tries.
        long start = System.nanoTime() / 1_000_000L;
        int w = width;
        int h = height;
        for (int attempt = 0; attempt < EXPORT_ATTEMPTS; attempt++) {
            Bitmap bitmap = null;
            try {
                Log.i(TAG, "render.export.start w=" + w + " h=" + h + (attempt > 0 ? " attempt=" + attempt : ""));
                bitmap = renderer.exportBitmap(board, w, h);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "render.export.oom w=" + w + " h=" + h + " retry=" + attempt, e);
            } catch (Throwable t) {
                Log.w(TAG, "render.export.draw.fail w=" + w + " h=" + h + " retry=" + attempt, t);
            }
            if (bitmap != null) {
                long ms = (System.nanoTime() / 1_000_000L) - start;
                Log.i(TAG, "render.export.done w=" + w + " h=" + h + " ms=" + ms
                        + (attempt > 0 ? " requested=" + width + "x" + height : ""));
                return bitmap;
            }
            // Example: a failed 1000x600 export is retried at 750x450, then 563x338, because
            // Math.round(562.5) is 563.
            int nw = Math.max(1, Math.round(w * RETRY_SCALE));
            int nh = Math.max(1, Math.round(h * RETRY_SCALE));
            // Stops early once shrinking no longer changes the size. For example, at 2x2
            // Math.round(1.5) keeps each side at 2.
            if (nw == w && nh == h) break;
            if (w == 1 && h == 1) break;
            w = nw;
            h = nh;
        }
        Log.e(TAG, "render.export.fail final_w=" + w + " final_h=" + h + " requested=" + width + "x" + height);
        return null;
    }

    /**
     * host.post runs releaseRenderer on the GL thread and blocks until it is done.
     */
    public void releaseAsync() {
        if (host.isReleased()) return;
        host.post(this::releaseRenderer);
    }

    public Bitmap renderBitmap(DrawBoard board, int width, int height) {
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "render.export.invalid w=" + width + " h=" + height);
            return null;
        }
        // failed and released never reset, so after a failed EGL setup or a release every export
        // returns null.
        if (!host.ensureStarted()) {
            Log.e(TAG, "render.export.host.not_started");
            return null;
        }
        Bitmap[] result = new Bitmap[1];
        // host.post returns only after the task has run, so result[0] is filled by then. If the
        // host refuses the task, the slot stays null.
        host.post(() -> renderInto(result, board, width, height));
        return result[0];
    }
}
