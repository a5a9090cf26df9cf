/*
 * Runs the cutout flow for the selected image material in PhotoEditorActivity. A new cutout goes
 * from startCutout to a network job; on success the job's result is decoded and cached on a worker
 * thread, then onCutoutReady applies it on the main thread and shows a preview whose action opens
 * the mask editor. Failed requests, empty masks and decoding errors end in a retry dialog that
 * calls startCutout again. A mask applied in the editor goes through calculateAlignment, which
 * shifts the material by the distance between the old and new mask centres. Each background step
 * gets its own single-thread executor, which the task shuts down itself, and posts its results
 * back through a main-looper Handler.
 */
package app.cutout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import dialogs.RetryDialog;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.generate.CutoutDialog;

import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.CutoutResult;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.MaskUtil;
import com.talrovan.magiceraser.utils.BitmapComposer;
import com.talrovan.magiceraser.utils.ExportSizeUtil;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cutout/edit-cutout request, retry, and mask alignment flow for PhotoEditorActivity.
 */
public abstract class ImageCutoutFlow {
    /**
     * Hides the loading indicator and offers to retry or cancel. RETRY calls startCutout with the
     * same material, so each failure can start another network request. Nothing is shown when
     * activity.isActive() is false.
     */
    private static void showRetryDialog(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material
    ) {
        if (!activity.isActive()) {
            return;
        }
        activity.hideLoading();

        // Only RETRY and CANCEL are handled; any other choice closes the dialog with no further
        // action.
        RetryDialog dialog = new RetryDialog(activity, choice -> {
            switch (choice) {
                case RETRY:
                    startCutout(activity, material);
                    break;
                case CANCEL:
                    activity.hideLoading();
                    break;
            }
        });

        dialog.show();
    }

    /**
     * Runs on the executor thread. The original image is loaded at its own size, but both the new
     * and the old mask are scaled to the same targetWidth × targetHeight, so their bounding-box
     * centres can be compared. For example, an old rect spanning x 100..300 has centre 200 and a
     * new one spanning 140..360 has centre 250, giving deltaX = 50.
     */
    private static void calculateAlignment(
            @NonNull Uri originalImage,
            @NonNull PhotoEditorActivity activity,
            @NonNull Uri newMaskUri,
            int targetWidth,
            int targetHeight,
            @NonNull ImageMaterial material,
            @NonNull Handler mainHandler,
            @NonNull ExecutorService executor
    ) {
        try {
            Bitmap orgBitmap = ImageUtil.loadBitmap(originalImage);

            Bitmap newMaskBitmap = activity.loadScaledBitmap(newMaskUri, targetWidth, targetHeight);
            Bitmap newBitmap = activity.applyMask(orgBitmap, newMaskBitmap);
            Rect newRect = MaskUtil.getMaskBounds(newMaskBitmap);

            Rect oldRect = null;
            // The old mask is read in its own try block, so a failure there only leaves oldRect
            // null and the unaligned path is taken instead of aborting.
            try {
                Uri oldMaskUri = material.getMaskUri();
                if (oldMaskUri != null) {
                    Bitmap oldMaskBitmap = activity.loadScaledBitmap(oldMaskUri, targetWidth, targetHeight);
                    if (oldMaskBitmap != null) {
                        oldRect = MaskUtil.getMaskBounds(oldMaskBitmap);
                        // Only the bounds are needed, so the old mask bitmap is recycled as soon
                        // as they are read.
                        oldMaskBitmap.recycle();
                    }
                }
            } catch (Exception ignored) {
            }

            // Both rects are required. A material with no earlier mask, or a mask whose bounds
            // come back null, gets no position shift.
            if (oldRect != null && newRect != null) {
                float oldCenterX = (oldRect.left + oldRect.right) / 2f;
                float oldCenterY = (oldRect.top + oldRect.bottom) / 2f;
                float newCenterX = (newRect.left + newRect.right) / 2f;
                float newCenterY = (newRect.top + newRect.bottom) / 2f;

                float deltaX = newCenterX - oldCenterX;
                float deltaY = newCenterY - oldCenterY;

                // The material and the activity's views are changed only on the main thread, so
                // the result is posted through mainHandler.
                mainHandler.post(() ->
                        applyAlignedCutout(activity, material, newMaskUri, originalImage, newBitmap, deltaX, deltaY)
                );
            } else {
                mainHandler.post(() ->
                        applyCutoutWithoutAlignment(activity, material, newMaskUri, originalImage, newBitmap)
                );
            }

        } catch (Exception e) {
        } finally {
            // The executor is single-use. Shutting it down in finally frees its thread on both
            // success and failure.
            executor.shutdown();
        }
    }

    /**
     * Runs on the main thread. deltaX and deltaY are in mask pixels and are converted to canvas
     * units with the material's scale. For example, deltaX 50 with scaleX 0.5 adds 25 to vp.x.
     */
    private static void applyAlignedCutout(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @NonNull Uri newMaskUri,
            @NonNull Uri originalImage,
            @NonNull Bitmap newBitmap,
            float deltaX,
            float deltaY
    ) {
        if (!activity.isActive()) {
            return;
        }

        VisibleParams vp = material.getVisibleParams();
        // Without VisibleParams there is no position to adjust, so only the bitmap and the cutout
        // data are replaced.
        if (vp == null) {
            if (!activity.isLoadingShown()) {
                activity.showLoading();
            }
            material.setCutoutData(newMaskUri, originalImage, null);
            activity.updateMaterialBitmap(newBitmap, material, true);
            return;
        }

        // The offsets are computed from the VisibleParams read above and added to that same object
        // after updateMaterialBitmap.
        float scaledDeltaX = deltaX * vp.scaleX;
        float scaledDeltaY = deltaY * vp.scaleY;

        if (!activity.isLoadingShown()) {
            activity.showLoading();
        }

        // The null third argument replaces the image id that onCutoutReady stored from the service
        // result.
        material.setCutoutData(newMaskUri, originalImage, null);
        activity.updateMaterialBitmap(newBitmap, material, true);

        // Move the material so the new mask's centre stays where the old one was.
        vp.x += scaledDeltaX;
        vp.y -= scaledDeltaY;
    }

    /**
     * Applies the same bitmap and cutout-data update as the aligned path but leaves the material's
     * position as it was.
     */
    private static void applyCutoutWithoutAlignment(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @NonNull Uri newMaskUri,
            @NonNull Uri originalImage,
            @NonNull Bitmap newBitmap
    ) {
        if (!activity.isActive()) return;

        if (!activity.isLoadingShown()) {
            activity.showLoading();
        }

        material.setCutoutData(newMaskUri, originalImage, null);
        activity.updateMaterialBitmap(newBitmap, material, true);
    }

    /**
     * Each call creates a new executor and passes it into the task, so calculateAlignment can shut
     * it down when it finishes.
     */
    private static void runAlignmentAsync(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @NonNull Uri newMaskUri,
            @NonNull Uri originalImageUri,
            int targetWidth,
            int targetHeight
    ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> calculateAlignment(
                originalImageUri, activity, newMaskUri,
                targetWidth, targetHeight, material, mainHandler, executor
        ));
    }

    /**
     * Opens CutoutDialog in CREATE_NEW mode with the material's current mask, original image and
     * image id. Applying the edit starts alignment, and onFinished is not run in that case.
     * Cancelling closes the preview and then runs onFinished, which is null from editCutout and a
     * restore of the earlier state when reached from the preview.
     */
    private static void showMaskEditor(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @Nullable Runnable onFinished
    ) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        CutoutDialog dialog = CutoutDialog.newInstance(
                material.getMaskUri(),
                material.getOrgImageUri(),
                material.getImageId(),
                CutoutDialog.CutoutEditMode.CREATE_NEW
        );

        dialog.setListener(new CutoutDialog.CutoutEditorListener() {
            @Override
            public void onCutoutApplied(Uri originalImageUri, Uri originalMaskUri, Uri newMaskUri, Uri processedImageUri, int targetWidth, int targetHeight) {
                runAlignmentAsync(activity, material, newMaskUri, processedImageUri, targetWidth, targetHeight);
            }

            @Override
            public void onCancel() {
                activity.closeCutoutPreview();
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });

        dialog.show(fragmentManager, "PhotoImageMaterialCutout");
    }

    /**
     * Called on success of the network job. jobHolder[0] is read here, after startCutout has
     * assigned it. The job is removed from the pending list before the isActive check, so finished
     * jobs are dropped even when the screen is no longer active. The decoding work is then started
     * from the UI thread.
     */
    private static void onCutoutSucceeded(
            @NonNull PhotoEditorActivity activity,
            @NonNull CutoutJob[] jobHolder,
            @NonNull ImageMaterial material,
            @NonNull Bitmap fullResolutionBitmap,
            @NonNull CutoutResult result
    ) {
        activity.removePendingJob(jobHolder[0]);
        if (!activity.isActive()) {
            return;
        }

        activity.runOnUiThread(() ->
                requestCutout(activity, material, result, fullResolutionBitmap)
        );
    }

    /**
     * Any request error is removed from the pending list in the same way and leads to the retry
     * dialog.
     */
    private static void onCutoutRequestFailed(
            @NonNull PhotoEditorActivity activity,
            @NonNull CutoutJob[] jobHolder,
            @NonNull ImageMaterial material,
            @NonNull VolleyError error
    ) {
        activity.removePendingJob(jobHolder[0]);
        if (!activity.isActive()) {
            return;
        }
        showRetryDialog(activity, material);
    }

    /**
     * Worker-thread part of a successful cutout. The decoded mask and the full-resolution source
     * are saved to the cache under names that share one id, and the masked bitmap plus a composed
     * preview are produced. Every outcome, including an exception, is posted back to the main
     * thread.
     */
    private static void runCutoutTask(
            @NonNull PhotoEditorActivity activity,
            @NonNull CutoutResult result,
            @NonNull Handler mainHandler,
            @NonNull ImageMaterial material,
            @NonNull Bitmap fullResolutionBitmap,
            @NonNull ExecutorService executor
    ) {
        try {
            Bitmap maskBitmap = activity.decodeMask(result.getMask());

            // A null or recycled mask means nothing usable came back, and the user is offered a
            // retry.
            if (maskBitmap == null || maskBitmap.isRecycled()) {
                mainHandler.post(() -> onCutoutEmpty(activity, material));
                return;
            }

            // The first 8 characters of a random UUID are used, so one run's pair might be
            // cutout_mask_ab12cd34 and org_image_ab12cd34.
            String uniqueId = UUID.randomUUID().toString().substring(0, 8);
            String maskName = "cutout_mask_" + uniqueId;
            String origName = "org_image_" + uniqueId;

            Uri maskUri = activity.saveBitmapToCache(maskBitmap, maskName, false);
            Uri originalUri = activity.saveBitmapToCache(fullResolutionBitmap, origName, true);

            Bitmap cutoutBitmap = activity.applyMask(fullResolutionBitmap, maskBitmap);

            Bitmap previewBitmap = null;
            // A preview is composed only when the masked bitmap is usable; otherwise previewBitmap
            // stays null.
            if (cutoutBitmap != null && !cutoutBitmap.isRecycled()) {
                previewBitmap = BitmapComposer.compose(activity, fullResolutionBitmap, maskBitmap);
            }

            activity.setCutoutMaskBitmap(maskBitmap);

            // previewBitmap is assigned twice and so can't be captured by the lambda directly;
            // these final copies give it fixed values.
            Bitmap finalCutoutBitmap = cutoutBitmap;
            Uri finalMaskUri = maskUri;
            Uri finalOriginalUri = originalUri;
            Bitmap finalPreviewBitmap = previewBitmap;
            mainHandler.post(() ->
                    onCutoutReady(
                            activity,
                            finalCutoutBitmap,
                            material,
                            finalMaskUri,
                            finalOriginalUri,
                            result,
                            finalPreviewBitmap
                    )
            );

        } catch (Exception e) {
            // Any failure during decoding, saving or masking ends in the retry dialog.
            mainHandler.post(() -> handleCutoutError(activity, material));
        } finally {
            executor.shutdown();
        }
    }

    /**
     * showRetryDialog hides the loading indicator itself, so this case needs no separate
     * hideLoading.
     */
    private static void onCutoutEmpty(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material
    ) {
        showRetryDialog(activity, material);
    }

    /**
     * Main-thread end of a new cutout. Returns without changes when the activity is inactive, and
     * only hides loading when the masked bitmap is unusable.
     */
    private static void onCutoutReady(
            @NonNull PhotoEditorActivity activity,
            @Nullable Bitmap cutoutBitmap,
            @NonNull ImageMaterial material,
            @NonNull Uri maskUri,
            @NonNull Uri orgImageUri,
            @NonNull CutoutResult result,
            @Nullable Bitmap previewBitmap
    ) {
        if (!activity.isActive()) {
            return;
        }

        if (cutoutBitmap == null || cutoutBitmap.isRecycled()) {
            activity.hideLoading();
            return;
        }

        // The earlier bitmap, URIs, image id and cutout flag are captured before anything is
        // overwritten, so cancelling the mask editor can put them back.
        Bitmap previousBitmap = material.getBitmap();
        Uri previousMaskUri = material.getMaskUri();
        Uri previousOrgImageUri = material.getOrgImageUri();
        String previousServerMaskUrl = material.getImageId();
        boolean previousHadCutout = material.hasCutout();

        activity.showLoading();
        // The undo state is saved before setCutoutData and updateMaterialBitmap, so it records the
        // material as it was before the cutout.
        activity.saveUndoState();

        material.setCutoutData(maskUri, orgImageUri, result.getImageId());
        activity.updateMaterialBitmap(cutoutBitmap, material, true);

        // The preview's action opens the mask editor, with the restore of the captured state bound
        // to cancel.
        activity.showCutoutPreview(previewBitmap, () -> {
            showMaskEditorThenRestore(
                    activity,
                    material,
                    previousBitmap,
                    previousMaskUri,
                    previousOrgImageUri,
                    previousServerMaskUrl,
                    previousHadCutout
            );
        });
    }

    /**
     * Hides loading before the isActive check, so the indicator is cleared even when no editor
     * opens.
     */
    private static void showMaskEditorThenRestore(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @Nullable Bitmap previousBitmap,
            @Nullable Uri previousMaskUri,
            @Nullable Uri previousOrgImageUri,
            @Nullable String previousServerMaskUrl,
            boolean previousHadCutout
    ) {
        activity.hideLoading();
        if (!activity.isActive()) {
            return;
        }

        showMaskEditor(activity, material, () ->
                restoreCutoutData(
                        activity,
                        material,
                        previousBitmap,
                        previousMaskUri,
                        previousOrgImageUri,
                        previousServerMaskUrl,
                        previousHadCutout
                )
        );
    }

    /**
     * Puts the state captured in onCutoutReady back onto the material through applyCutoutData.
     */
    private static void restoreCutoutData(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @Nullable Bitmap previousBitmap,
            @Nullable Uri previousMaskUri,
            @Nullable Uri previousOrgImageUri,
            @Nullable String previousServerMaskUrl,
            boolean previousHadCutout
    ) {
        applyCutoutData(
                activity,
                material,
                previousBitmap,
                previousMaskUri,
                previousOrgImageUri,
                previousServerMaskUrl,
                previousHadCutout
        );
    }

    private static void handleCutoutError(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material
    ) {
        activity.hideLoading();
        showRetryDialog(activity, material);
    }

    /**
     * Starts a new service cutout. Any open preview is closed first. The current bitmap is scaled
     * down to the export limit for the user's pro status, stored as the cutout source, and sent as
     * a network job. A null or recycled bitmap at either step ends the call silently.
     */
    private static void startCutout(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material
    ) {
        activity.closeCutoutPreview();

        Bitmap currentBitmap = material.getBitmap();
        if (currentBitmap == null || currentBitmap.isRecycled()) {
            return;
        }

        boolean isPro = ProStatus.isPro();
        int maxRes = ExportSizeUtil.getMaxSize(isPro);

        Bitmap fullResolutionBitmap = ImageUtil.scaleDownToFit(currentBitmap, maxRes);
        if (fullResolutionBitmap == null || fullResolutionBitmap.isRecycled()) {
            return;
        }

        activity.setCutoutSourceBitmap(fullResolutionBitmap);

        String serviceType = ProStatus.isPro() ? "pro" : "free";

        // CutoutJob is created before the success callback, but the callback can
        // only run later after an async network response. Holding the job in a
        // one-element array avoids reading the local variable before assignment.
        CutoutJob[] jobHolder = new CutoutJob[1];
        jobHolder[0] = new CutoutJob(fullResolutionBitmap, serviceType, 100,
                result -> onCutoutSucceeded(activity, jobHolder, material, fullResolutionBitmap, result),
                error -> onCutoutRequestFailed(activity, jobHolder, material, error));

        // 15000 ms initial timeout, one retry and a 1.0 backoff multiplier; in Volley the retry's
        // timeout becomes 15000 + 15000 × 1.0 = 30000 ms.
        jobHolder[0].setRetryPolicy(new DefaultRetryPolicy(
                15000,
                1,
                1.0f
        ));

        // The job is registered with the activity before it is queued, so it is already tracked
        // when a callback removes it.
        activity.addPendingJob(jobHolder[0]);
        NetworkQueueManager.getInstance().enqueueWithAuth(activity, jobHolder[0]);
    }

    /**
     * Returns without changing anything when the activity is inactive or the bitmap is unusable;
     * in that case the cutout data is left untouched as well. Otherwise the bitmap is set first.
     * The cutout data is restored only when hasCutout is true and both URIs are present, and is
     * cleared in every other case.
     */
    private static void applyCutoutData(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @Nullable Bitmap resultBitmap,
            @Nullable Uri resultMaskUri,
            @Nullable Uri resultOriginalImageUri,
            @Nullable String resultServerMaskUrl,
            boolean hasCutout
    ) {
        if (activity.isActive() && resultBitmap != null && !resultBitmap.isRecycled()) {
            activity.updateMaterialBitmap(resultBitmap, material, true);
        } else {
            return;
        }

        if (hasCutout && resultMaskUri != null && resultOriginalImageUri != null) {
            material.setCutoutData(resultMaskUri, resultOriginalImageUri, resultServerMaskUrl);
        } else {
            material.clearCutoutData();
        }
    }

    private static void requestCutout(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @NonNull CutoutResult result,
            @NonNull Bitmap fullResolutionBitmap
    ) {
        runCutoutAsync(activity, material, result, fullResolutionBitmap);
    }

    /**
     * Moves decoding off the UI thread on a new single-thread executor that runCutoutTask shuts
     * down when it finishes.
     */
    private static void runCutoutAsync(
            @NonNull PhotoEditorActivity activity,
            @NonNull ImageMaterial material,
            @NonNull CutoutResult result,
            @NonNull Bitmap fullResolutionBitmap
    ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> runCutoutTask(
                activity,
                result,
                mainHandler,
                material,
                fullResolutionBitmap,
                executor
        ));
    }

    /**
     * Public entry point. A selection that isn't an ImageMaterial is ignored. A material with a
     * complete cutout (flag, mask URI and original URI) goes straight to the mask editor with no
     * restore callback; anything else starts a new service cutout.
     */
    public static void editCutout(@NonNull PhotoEditorActivity activity) {
        MaterialBase material = activity.getSelectedMaterial();
        if (!(material instanceof ImageMaterial)) {
            return;
        }

        ImageMaterial imageMaterial = (ImageMaterial) material;

        if (imageMaterial.hasCutout()
                && imageMaterial.getMaskUri() != null
                && imageMaterial.getOrgImageUri() != null) {
            showMaskEditor(activity, imageMaterial, null);
        } else {
            startCutout(activity, imageMaterial);
        }
    }
}
