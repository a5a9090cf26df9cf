/*
 * Removes the background from the selected image material or the foreground image, either by
 * reopening an editor dialog on an existing mask or by sending a downscaled bitmap to a network
 * cutout job. runCutout chooses the path. The dialog path loads the original and the edited mask
 * on a one-shot single-thread executor, composites them, and posts the result to the main looper
 * to update the material. The network path enqueues a CutoutJob; on success it decodes the
 * returned mask, saves mask and original as URIs, and applies them with an undo snapshot, while
 * failures lead to a retry dialog or an error message. Steps that apply results check
 * act.isActive() first, so results arriving after the activity is gone are dropped.
 */
package app.cutout;

import com.android.volley.DefaultRetryPolicy;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.CutoutResult;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.MaskUtil;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.BitmapComposer;
import com.talrovan.magiceraser.utils.ExportSizeUtil;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import dialogs.RetryDialog;
import app.generate.CutoutDialog;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tách nền cho vật liệu ảnh đang chọn và cho tiền cảnh.
 */
public abstract class CutoutTasks {

    /**
     * Does nothing unless the selection is an ImageMaterial; otherwise it edits the existing
     * cutout, cuts the foreground, or requests a new cutout from the network.
     */
    public static void runCutout(final BGEditActivityNew act) {
        MaterialBase selected = act.getSelectedMaterial();
        if (!(selected instanceof ImageMaterial)) return;
        final ImageMaterial material = (ImageMaterial) selected;

        // A material flagged as cut out but missing either URI falls through and is cut again as
        // if new, since the editor needs both the mask and the original.
        if (material.hasCutout()) {
            if (material.getMaskUri() != null && material.getOrgImageUri() != null) {
                showMaterialCutout(act, material, null);
                return;
            }
        }
        if (material.isForeground()) {
            showForegroundCutout(act);
        } else {
            startCutoutJob(act, material);
        }
    }

    /**
     * Returns silently if either foreground URI is missing; the dialog gets no image id, and
     * cancelling leaves everything unchanged.
     */
    private static void showForegroundCutout(final BGEditActivityNew act) {
        Uri fgMaskUri = act.getForegroundMaskUri();
        Uri fgOrgUri = act.getForegroundOrgImageUri();
        if (fgMaskUri == null || fgOrgUri == null) return;

        FragmentManager fm = act.getSupportFragmentManager();
        CutoutDialog cutoutDialog = CutoutDialog.newInstance(
                fgMaskUri, fgOrgUri, null,
                CutoutDialog.CutoutEditMode.CREATE_NEW);
        cutoutDialog.setListener(new CutoutDialog.CutoutEditorListener() {
            @Override
            public void onCutoutApplied(Uri originalImageUri, Uri originalMaskUri,
            Uri newMaskUri, Uri processedImageUri, int targetWidth, int targetHeight) {
                // The dialog's processed image URI is passed as the original-image source that the
                // new mask is applied to.
                computeForegroundCutout(act, newMaskUri, processedImageUri, targetWidth, targetHeight);
            }

            @Override
            public void onCancel() {
            }
        });
        cutoutDialog.show(fm, "ForegroundCutout");
    }

    /**
     * onDone runs only when the user cancels, not when a cutout is applied; reopenCutoutDialog
     * uses it to restore the material's previous state.
     */
    private static void showMaterialCutout(final BGEditActivityNew act, final ImageMaterial material,
            final Runnable onDone) {
        FragmentManager fm = act.getSupportFragmentManager();
        CutoutDialog cutoutDialog = CutoutDialog.newInstance(
                material.getMaskUri(), material.getOrgImageUri(), material.getImageId(),
                CutoutDialog.CutoutEditMode.CREATE_NEW);
        cutoutDialog.setListener(new CutoutDialog.CutoutEditorListener() {
            @Override
            public void onCutoutApplied(Uri originalImageUri, Uri originalMaskUri,
            Uri newMaskUri, Uri processedImageUri, int targetWidth, int targetHeight) {
                // The foreground is placed by canvas geometry, while other materials keep their
                // own position and are shifted by the mask's center offset.
                if (material.isForeground()) {
                    computeForegroundCutout(act, newMaskUri, processedImageUri, targetWidth, targetHeight);
                } else {
                    computeMaterialCutout(act, material, newMaskUri, processedImageUri, targetWidth, targetHeight);
                }
            }

            @Override
            public void onCancel() {
                if (onDone != null) onDone.run();
            }
        });
        cutoutDialog.show(fm, "ImageMaterialCutout");
    }

    /**
     * Builds the new composite off the main thread, then compares the bounding boxes of the old
     * and new masks, both loaded at the same target size, so the material can be moved to keep the
     * cut-out pixels in place. Example: old bounds left 10, right 50 give a center x of 30; new
     * bounds left 20, right 80 give 50, so deltaX is 20.
     */
    private static void computeMaterialCutout(final BGEditActivityNew act,
            final ImageMaterial material, final Uri maskUri, final Uri orgUri,
            final int targetWidth, final int targetHeight) {
        final java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                Bitmap origBmp = ImageUtil.loadBitmap(orgUri);
                Bitmap cutoutBmp = act.loadScaledBitmap(maskUri, targetWidth, targetHeight);
                final Bitmap composed = act.applyMask(origBmp, cutoutBmp);

                Rect cutoutBounds = MaskUtil.getMaskBounds(cutoutBmp);
                Rect origMaskBounds = null;
                // Any failure reading the old mask leaves origMaskBounds null, and the result is
                // then applied without any shift.
                try {
                    Uri origMaskUri = material.getMaskUri();
                    if (origMaskUri != null) {
                        Bitmap origMaskBmp = act.loadScaledBitmap(origMaskUri, targetWidth, targetHeight);
                        if (origMaskBmp != null) {
                            origMaskBounds = MaskUtil.getMaskBounds(origMaskBmp);
                            // Only the bounds are needed, so the old mask bitmap is freed at once.
                            origMaskBmp.recycle();
                        }
                    }
                } catch (Exception ignored) {}

                if (origMaskBounds != null && cutoutBounds != null) {
                    float origCx = (origMaskBounds.left + origMaskBounds.right) / 2.0f;
                    float origCy = (origMaskBounds.top + origMaskBounds.bottom) / 2.0f;
                    float newCx = (cutoutBounds.left + cutoutBounds.right) / 2.0f;
                    float newCy = (cutoutBounds.top + cutoutBounds.bottom) / 2.0f;
                    final float deltaX = newCx - origCx;
                    final float deltaY = newCy - origCy;

                    // Activity and material state are changed only from the main thread, so
                    // results are posted through the main-looper handler.
                    handler.post(() -> applyCutoutWithOffset(act, material, maskUri, orgUri,
                            composed, deltaX, deltaY));
                } else {
                    handler.post(() -> applyCutout(act, material, maskUri, orgUri, composed));
                }
            } catch (Exception e) {
                handler.post(() -> onCutoutFailed());
            } finally {
                // Shutting down in finally ends the executor's single thread after its one task,
                // whether that task succeeded or threw.
                executor.shutdown();
            }
        });
    }

    /**
     * Takes an undo snapshot only if none is already saved, then stores the URIs with no image id
     * and shows the composite.
     */
    private static void applyCutout(final BGEditActivityNew act, final ImageMaterial material,
            final Uri maskUri, final Uri orgUri, final Bitmap composed) {
        if (!act.isActive()) return;
        if (!act.hasSavedUndoState()) act.saveUndoState();
        material.setCutoutData(maskUri, orgUri, null);
        act.applyCutoutBitmap(composed);
    }

    /**
     * Converts the bitmap-space center shift into screen units by multiplying it by the material's
     * scale. Example: deltaX 20 with scaleX 0.5 adds 10 to x, and deltaY 8 with scaleY 0.5
     * subtracts 4 from y, because the canvas y axis points up.
     */
    private static void applyCutoutWithOffset(final BGEditActivityNew act,
            final ImageMaterial material, final Uri maskUri, final Uri orgUri,
            final Bitmap composed, final float deltaX, final float deltaY) {
        if (!act.isActive()) return;

        VisibleParams params = material.getVisibleParams();
        // Without visible params no scale is known, so the cutout is applied with no shift.
        if (params == null) {
            if (!act.hasSavedUndoState()) act.saveUndoState();
            material.setCutoutData(maskUri, orgUri, null);
            act.applyCutoutBitmap(composed);
            return;
        }

        float screenDeltaX = deltaX * params.scaleX;
        float screenDeltaY = deltaY * params.scaleY;

        if (!act.hasSavedUndoState()) act.saveUndoState();
        material.setCutoutData(maskUri, orgUri, null);
        act.applyCutoutBitmap(composed);

        // Dời vật liệu theo độ lệch tâm giữa mặt nạ cũ và mặt nạ mới
        params.x += screenDeltaX;
        params.y -= screenDeltaY;
    }

    private static void onCutoutFailed() {
    }

    /**
     * Downscales the material's bitmap to the export limit for the user's tier, shows it as
     * processing, and sends it as a cutout job. jobHolder lets both callbacks reach the job
     * object, which is created after the lambdas are. Each callback removes the job from the
     * activity's request list before its isActive check, so the list is cleared even when the
     * activity is gone.
     */
    private static void startCutoutJob(final BGEditActivityNew act,
            final ImageMaterial material) {
        int maxSide = ExportSizeUtil.getMaxSide(ProStatus.isPro());
        Bitmap origBmp = ImageUtil.scaleDownToFit(material.getBitmap(), maxSide);
        if (origBmp.isRecycled()) return;
        act.showProcessing(origBmp);
        final String tier = ProStatus.isPro() ? "pro" : "free";
        final CutoutJob[] jobHolder = new CutoutJob[1];
        CutoutJob job = new CutoutJob(origBmp, tier, 100, obj -> {
            CutoutResult cutoutResult = (CutoutResult) obj;
            act.removeRequest(jobHolder[0]);
            if (!act.isActive()) return;
            // The success callback hops to the UI thread, and startCutoutMask then moves decoding
            // and saving back onto a worker thread.
            act.runOnUiThread(() -> startCutoutMask(act, material, cutoutResult, origBmp));
        }, error -> {
            act.removeRequest(jobHolder[0]);
            if (!act.isActive()) return;
            showRetryDialog(act, material);
        });
        jobHolder[0] = job;
        // Volley's DefaultRetryPolicy allows one retry; with a multiplier of 1.0 the 15000 ms
        // timeout grows to 30000 ms for that retry.
        job.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        act.addRequest(job);
        NetworkQueueManager.getInstance().enqueueWithAuth(act, job);
    }

    /**
     * Hides the loading state before showing the dialog; the user's choice goes to
     * handleRetryChoice.
     */
    private static void showRetryDialog(final BGEditActivityNew act, final ImageMaterial material) {
        if (!act.isActive()) return;
        act.hideLoading();
        RetryDialog retryDialog = new RetryDialog(act, choice -> handleRetryChoice(act, material, choice));
        retryDialog.show();
    }

    /**
     * Runs the foreground preview on a one-shot executor that computeCutoutPreview shuts down when
     * it finishes.
     */
    private static void computeForegroundCutout(final BGEditActivityNew act,
            final Uri maskUri, final Uri orgUri,
            final int targetWidth, final int targetHeight) {
        final java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> computeCutoutPreview(orgUri, act, maskUri, targetWidth, targetHeight, handler, executor));
    }

    /**
     * Loads the original, applies the mask scaled to the target size, and finds the mask bounds
     * for placement. If any step throws, nothing is posted and the canvas stays unchanged.
     */
    private static void computeCutoutPreview(final Uri storedOrgUri, final BGEditActivityNew act, final Uri maskUri, final int targetWidth, final int targetHeight, Handler handler, java.util.concurrent.ExecutorService executor) {
        try {
            Bitmap foregroundBmp = ImageUtil.loadBitmap(storedOrgUri);
            Bitmap fgMask = act.loadScaledBitmap(maskUri, targetWidth, targetHeight);

            Bitmap cutoutImage = act.applyMask(foregroundBmp, fgMask);
            Rect cutoutRect = MaskUtil.getMaskBounds(fgMask);

            handler.post(() -> placeCutoutOnCanvas(act, foregroundBmp, cutoutRect, maskUri, storedOrgUri, fgMask, cutoutImage));
        } catch (Exception ignored) {
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Returns early if the activity is inactive, there is no canvas, or either the selected or the
     * foreground material is missing; otherwise it positions the foreground material so the
     * cut-out region sits where it appeared in the fitted original.
     */
    private static void placeCutoutOnCanvas(final BGEditActivityNew act, Bitmap foregroundBmp, Rect cutoutRect, final Uri maskUri, final Uri storedOrgUri, Bitmap fgMask, Bitmap cutoutImage) {
        if (!act.isActive()) return;
        MECanvas meCanvas = act.getCanvas();
        if (meCanvas == null) return;
        ImageMaterial selectedMaterial = (ImageMaterial) meCanvas.getSelectedMaterial();
        MaterialBase foregroundMaterial = meCanvas.getForegroundImageMaterial();
        if (selectedMaterial == null || foregroundMaterial == null) return;
        if (!act.hasSavedUndoState()) act.saveUndoState();

        int canvasW = meCanvas.getDrawBoardWidth();
        int canvasH = meCanvas.getDrawBoardHeight();

        // By default the whole bitmap fits inside the board. In fill mode a landscape bitmap still
        // fits, while a portrait or square one covers the board by using the larger ratio.
        float scaleToFit = Math.min((float) canvasW / foregroundBmp.getWidth(), (float) canvasH / foregroundBmp.getHeight());
        if (act.isFillMode()) {
            if (foregroundBmp.getWidth() > foregroundBmp.getHeight()) {
                scaleToFit = Math.min((float) canvasW / foregroundBmp.getWidth(), (float) canvasH / foregroundBmp.getHeight());
            } else {
                scaleToFit = Math.max((float) canvasW / foregroundBmp.getWidth(), (float) canvasH / foregroundBmp.getHeight());
            }
        }

        // Example: a 1000x1000 board and a 2000x1000 bitmap give scale 0.5, a 1000x500 fitted
        // image, and startY 250. Mask bounds left 200, top 100, right 599, bottom 299 then give
        // cutoutX 100, cutoutY 300, and a 400x200 cutout.
        int scaledW = Math.round(foregroundBmp.getWidth() * scaleToFit);
        int scaledH = Math.round(foregroundBmp.getHeight() * scaleToFit);
        float startX = (canvasW - scaledW) / 2.0f;
        float startY = (canvasH - scaledH) / 2.0f;
        float cutoutX = startX + cutoutRect.left * scaleToFit;
        float cutoutY = startY + cutoutRect.top * scaleToFit;
        int cutoutW = cutoutRect.width() + 1;
        int cutoutH = cutoutRect.height() + 1;
        // Tâm vùng cắt tính từ tâm bảng vẽ; trục y hướng lên
        float centeredX = cutoutX + (cutoutW * scaleToFit) / 2.0f - (canvasW / 2.0f);
        float centeredY = cutoutY + (cutoutH * scaleToFit) / 2.0f - (canvasH / 2.0f);

        foregroundMaterial.getVisibleParams().x = centeredX;
        // The y value is negated because the material's y grows upward while bitmap rows grow
        // downward; the example stores y as 150.
        foregroundMaterial.getVisibleParams().y = -centeredY;

        // The cutout URIs go on the selected material, while the position was set on the
        // foreground material.
        selectedMaterial.setCutoutData(maskUri, storedOrgUri, null);
        act.setCutoutSources(foregroundBmp, fgMask, storedOrgUri, maskUri);
        act.applyCutoutBitmap(cutoutImage);
    }

    /**
     * RETRY restarts the whole job, downscaling again; CANCEL only hides the loading state; any
     * other choice does nothing.
     */
    private static void handleRetryChoice(final BGEditActivityNew act,
            final ImageMaterial material, RetryDialog.RetryChoice choice) {
        switch (choice) {
            case RETRY:
                startCutoutJob(act, material);
                return;
            case CANCEL:
                act.hideLoading();
                return;
            default:
                return;
        }
    }

    /**
     * Applies a network cutout. The material's previous bitmap, URIs, image id and cutout flag are
     * captured before they are overwritten, so the preview's edit action can restore them if the
     * follow-up editor is cancelled. Unlike the dialog paths, this always takes a new undo
     * snapshot.
     */
    private static void applyCutoutAndRefresh(final BGEditActivityNew act, Bitmap result,
            final ImageMaterial material, final Uri maskUri,
            final Uri storedOrgUri, final CutoutResult cutoutResult, Bitmap cutoutImage) {
        if (!act.isActive()) return;
        // A missing or recycled composite ends the flow with only the loading state cleared.
        if (result == null || result.isRecycled()) {
            act.hideLoading();
            return;
        }
        Bitmap oldBmp = material.getBitmap();
        Uri oldMaskUri = material.getMaskUri();
        Uri oldOrgUri = material.getOrgImageUri();
        String oldTaskId = material.getImageId();
        boolean hadCutout = material.hasCutout();

        act.saveUndoState();
        act.markCutoutEdited();
        material.setCutoutData(maskUri, storedOrgUri, cutoutResult.getImageId());
        act.updateMaterialBitmap(result, material, true);
        act.showCutoutPreview(cutoutImage, () -> reopenCutoutDialog(act, material, oldBmp, oldMaskUri, oldOrgUri, oldTaskId, hadCutout));
    }

    /**
     * One-shot executor for decoding and saving the mask; computeCutoutMask shuts it down.
     */
    private static void runCutoutMask(final BGEditActivityNew act,
            final ImageMaterial material, final CutoutResult cutoutResult,
            final Bitmap origBmp) {
        final java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> computeCutoutMask(act, cutoutResult, handler, material, origBmp, executor));
    }

    private static void startCutoutMask(final BGEditActivityNew act, final ImageMaterial material, final CutoutResult cutoutResult, final Bitmap origBmp) {
        runCutoutMask(act, material, cutoutResult, origBmp);
    }

    /**
     * Decodes the returned mask; if that yields nothing usable, the user is asked to retry.
     * Otherwise the mask and the original are saved, the composite and preview image are built,
     * the mask is stored in the activity, and the result is posted for applying. Any exception is
     * reported as a cutout error.
     */
    private static void computeCutoutMask(final BGEditActivityNew act, final CutoutResult cutoutResult, Handler handler, final ImageMaterial material, final Bitmap origBmp, java.util.concurrent.ExecutorService executor) {
        try {
            Bitmap result = act.decodeMask(cutoutResult.getMask());
            if (result == null || result.isRecycled()) {
                handler.post(() -> promptRetry(act, material));
                return;
            }
            // A UUID string starts with eight hex digits before its first hyphen, so this prefix
            // pairs the mask and original file names with the same short id.
            String taskId = UUID.randomUUID().toString().substring(0, 8);
            String maskName = "cutout_mask_" + taskId;
            String orgName = "org_image_" + taskId;
            Uri maskUri = act.saveBitmap(result, maskName, false);
            Uri storedOrgUri = act.saveBitmap(origBmp, orgName, true);
            Bitmap composed = act.applyMask(origBmp, result);
            // The preview image is built only when the masked composite is valid; otherwise it
            // stays null.
            Bitmap cutoutImage = (composed == null || composed.isRecycled()) ? null : BitmapComposer.compose(act, origBmp, result);
            act.storeMask(result);

            handler.post(() -> applyCutoutAndRefresh(act, composed, material, maskUri, storedOrgUri, cutoutResult, cutoutImage));
        } catch (Exception e) {
            handler.post(() -> handleCutoutError(act));
        } finally {
            executor.shutdown();
        }
    }

    private static void promptRetry(final BGEditActivityNew act, final ImageMaterial material) {
        showRetryDialog(act, material);
    }

    /**
     * Clears the loading state before showing the error, so the processing view does not stay up.
     */
    private static void handleCutoutError(final BGEditActivityNew act) {
        act.hideLoading();
        act.showCutoutError();
    }

    /**
     * Clears loading even when the activity is inactive, then opens the editor on the material's
     * new mask. Applying goes through the normal material cutout path; cancelling restores the
     * captured pre-cutout state.
     */
    private static void reopenCutoutDialog(final BGEditActivityNew act, final ImageMaterial material, final Bitmap bitmap, final Uri maskUri, final Uri orgUri, final String taskId, final boolean hasCutout) {
        act.hideLoading();
        if (!act.isActive()) return;
        showMaterialCutout(act, material, () -> saveCutoutResult(act, material, bitmap, maskUri, orgUri, taskId, hasCutout));
    }

    private static void saveCutoutResult(final BGEditActivityNew act, final ImageMaterial material, final Bitmap bitmap, final Uri maskUri, final Uri orgUri, final String taskId, final boolean hasCutout) {
        applyCutoutData(act, material, bitmap, maskUri, orgUri, taskId, hasCutout);
    }

    /**
     * Restores the captured bitmap and, only if the material had a cutout with both URIs, its
     * previous cutout data; otherwise the cutout data is cleared so a material that had none
     * returns to none. A null or recycled bitmap skips the restore entirely.
     */
    private static void applyCutoutData(final BGEditActivityNew act, final ImageMaterial material, final Bitmap bitmap, final Uri maskUri, final Uri orgUri, final String taskId, final boolean hasCutout) {
        if (!act.isActive()) return;
        if (bitmap == null || bitmap.isRecycled()) return;

        act.updateMaterialBitmap(bitmap, material, true);

        if (hasCutout && maskUri != null && orgUri != null) {
            material.setCutoutData(maskUri, orgUri, taskId);
        } else {
            material.clearCutoutData();
        }
    }
}
