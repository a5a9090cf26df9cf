/*
 * Handles replacing content on the BGEditActivityNew canvas. handleReplaceRequest routes a replace
 * action by what is selected: text opens text input, another non-background material opens the
 * replace sheet, and no selection or the background opens the background panel.
 * handleGalleryReplace applies a picked gallery image to the stored replace target. A foreground
 * image is handed to startForegroundCutout, and any other image replaces the bitmap directly with
 * its cutout data cleared. startReplaceCutout shows the mask editor in OVERWRITE mode;
 * computeReplacedCutout masks the image on a worker thread and applyReplacedCutout sets it on the
 * main thread at the old on-screen size. loadSvgSticker renders an SVG to a bitmap and either
 * replaces the selected sticker or adds a new one.
 */
package app.cutout;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.generate.CutoutDialog;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.GalleryImage;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.DrawableBitmapUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import svg.SvgImageLoader;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * Material replacement logic for BGEditActivityNew.
 */
public abstract class ReplaceImageHandler {
    public static void handleReplaceRequest(@NonNull BGEditActivityNew context) {
        Log.i("MECanvas", "replace.handler.enter thread=" + Thread.currentThread().getName());
        if (!context.isCanvasReady()) {
            Log.w("MECanvas", "replace.handler.skip.canvasNotReady thread=" + Thread.currentThread().getName());
            return;
        }

        MaterialBase selected = context.getSelectedMaterial();
        // With no canvas view, background is null, so only a null selection counts as no
        // selection.
        MaterialBase background = context.getCanvasView() != null ? context.getCanvasView().getBackgroundMaterial() : null;
        // Selecting the background material is treated like selecting nothing and leads to the
        // background panel.
        if (selected != null && selected != background) {
            if (selected instanceof TextMaterial) {
                Log.i("MECanvas", "replace.handler.branch.textInput thread=" + Thread.currentThread().getName());
                context.openTextInput();
            } else {
                // materialTypeName returns "sticker" or "image" for image materials and null for
                // any other non-text type, and that value is passed on to openReplaceSheet.
                String type = materialTypeName(selected);
                Log.i("MECanvas", "replace.handler.branch.openSheet thread=" + Thread.currentThread().getName()
                        + " type=" + type
                        + " isForeground=" + selected.isForeground()
                        + " isSticker=" + (selected instanceof ImageMaterial && ((ImageMaterial) selected).isSticker()));
                context.openReplaceSheet(type);
            }
            return;
        }

        Log.i("MECanvas", "replace.handler.branch.backgroundPanel thread=" + Thread.currentThread().getName()
                + " selectedNull=" + (selected == null));
        context.openBackgroundPanel();
    }

    private static String materialTypeName(
            @Nullable MaterialBase material
    ) {
        if (material instanceof ImageMaterial) {
            return ((ImageMaterial) material).isSticker() ? "sticker" : "image";
        }
        return null;
    }

    /**
     * True only for an ImageMaterial flagged as foreground; null and non-image materials give
     * false.
     */
    private static boolean isForegroundImage(
            @Nullable MaterialBase material
    ) {
        return (material instanceof ImageMaterial)
                && material.isForeground();
    }

    /**
     * Does nothing until the canvas is ready. The loaded PictureDrawable is converted to a bitmap,
     * and a null result only hides loading.
     */
    public static void loadSvgSticker(
            @NonNull BGEditActivityNew context,
            @NonNull String svgUrl,
            @NonNull String svgName
    ) {
        if (!context.isCanvasReady()) return;

        SvgImageLoader.with(context)
                .as(PictureDrawable.class)
                .load(svgUrl)
                .into(new CustomTarget<PictureDrawable>() {
                    @Override
                    public void onResourceReady(@NonNull PictureDrawable pd, @Nullable Transition<? super PictureDrawable> target) {
                        Bitmap bmp = DrawableBitmapUtil.toBitmap(pd);
                        if (bmp != null) {
                            // The selection is read when the load finishes, not when it started,
                            // so a selection change during loading decides between replace and
                            // add.
                            MaterialBase currentMaterial = context.getCanvasView() != null
                                    ? context.getCanvasView().getSelectedMaterial()
                                    : null;
                            if (currentMaterial instanceof ImageMaterial
                                    && ((ImageMaterial) currentMaterial).isSticker()) {
                                // getCanvasView() is non-null here, because currentMaterial can
                                // only be non-null when the canvas view existed above.
                                context.getCanvasView().replaceWithUrl(bmp, svgUrl, (ImageMaterial) currentMaterial);
                            } else {
                                context.getCanvasView().addSticker(bmp, svgUrl);
                                context.hideLoading();
                            }
                        } else {
                            context.hideLoading();
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        context.hideLoading();
                    }
                });
    }

    /**
     * Entry point for replacing a foreground image through the mask editor. If the activity is
     * inactive, the replace is finished. If the editor can't be shown, the given mask and original
     * are applied directly.
     */
    public static void startReplaceCutout(
            @NonNull BGEditActivityNew context,
            @NonNull ImageMaterial material,
            @NonNull Uri maskUri,
            @NonNull Uri orgUri
    ) {
        if (!context.isActive()) {
            context.finishReplace();
            return;
        }

        if (!context.canShowCutoutEditor()) {
            context.replaceForegroundDirectly(maskUri, orgUri);
            return;
        }

        FragmentManager fm = context.getSupportFragmentManager();

        // A dialog already showing under this tag means a replace edit is in progress, so a second
        // one is not opened.
        if (fm.findFragmentByTag("ReplaceForegroundCutout") != null) return;

        // No image id is passed, and OVERWRITE mode is used instead of the CREATE_NEW mode used in
        // the photo editor flow.
        CutoutDialog dlg = CutoutDialog.newInstance(
                maskUri,
                orgUri,
                null,
                CutoutDialog.CutoutEditMode.OVERWRITE
        );

        dlg.setListener(new CutoutDialog.CutoutEditorListener() {
                   @Override
                   public void onCutoutApplied(
                           Uri originalImageUri,
                           Uri originalMaskUri,
                           Uri newMaskUri,
                           Uri processedImageUri,
                           int targetWidth,
                           int targetHeight
                   ) {
                       runReplaceCutoutAsync(
                               context,
                               material,
                               newMaskUri,
                               processedImageUri,
                               targetWidth,
                               targetHeight
                       );
                   }

                   // Cancelling ends loading and the replace state and clears the stored target
                   // before reporting the cancellation.
                   @Override
                   public void onCancel() {
                       context.hideLoading();
                       context.finishReplace();
                       context.clearReplaceTarget();
                       context.onReplaceCancelled();
                   }
               }

        );
        // FragmentManager throws IllegalStateException when a dialog is shown after the activity's
        // state is saved; the replace then falls back to applying the mask directly.
        try {
            dlg.show(fm, "ReplaceForegroundCutout");
        } catch (IllegalStateException e) {
            context.replaceForegroundDirectly(maskUri, orgUri);
        }
    }

    private static void runReplaceCutoutAsync(
            @NonNull BGEditActivityNew context,
            @NonNull ImageMaterial material,
            @NonNull Uri newMaskUri,
            @NonNull Uri originalImageUri,
            int targetWidth,
            int targetHeight
    ) {
        // A new single-thread executor is used for each call, and computeReplacedCutout shuts it
        // down when it finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> computeReplacedCutout(
                originalImageUri, context, newMaskUri, targetWidth, targetHeight, mainHandler, material, executor
        ));
    }

    /**
     * Worker-thread step. The original image is loaded at its own size and the mask at targetWidth
     * × targetHeight. Either one being null, or any exception, is reported through onReplaceFailed
     * on the main thread. Both source bitmaps are passed on so the activity can keep them as
     * cutout sources.
     */
    private static void computeReplacedCutout(
            @NonNull Uri originalImageUri,
            @NonNull BGEditActivityNew context,
            @NonNull Uri newMaskUri,
            int targetWidth,
            int targetHeight,
            @NonNull Handler mainHandler,
            @NonNull ImageMaterial material,
            @NonNull ExecutorService executor
    ) {
        try {
            Bitmap originalBitmap = ImageUtil.loadBitmap(originalImageUri);

            Bitmap maskBitmap = context.loadScaledBitmap(newMaskUri, targetWidth, targetHeight);

            if (originalBitmap == null || maskBitmap == null) {
                mainHandler.post(() -> context.onReplaceFailed());
                return;
            }

            Bitmap cutoutBitmap = context.applyMask(originalBitmap, maskBitmap);

            mainHandler.post(() ->
                    applyReplacedCutout(context, material, cutoutBitmap, newMaskUri, originalImageUri, originalBitmap, maskBitmap)
            );

        } catch (Exception e) {
            mainHandler.post(context::onReplaceFailed);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Main-thread step. The old visible size is width and height times the current scale. One
     * uniform scale is chosen so the new cutout's longer side matches the old longer side. For
     * example, 400×300 at scale 0.5 is 200×150 on screen, so originalMax = 200; a new 800×600
     * cutout gives newMax = 800 and newScale 0.25, which shows it at 200×150.
     */
    private static void applyReplacedCutout(
            @NonNull BGEditActivityNew context,
            @NonNull ImageMaterial material,
            @NonNull Bitmap newCutout,
            @NonNull Uri newMaskUri,
            @NonNull Uri newOriginalUri,
            @NonNull Bitmap originalBitmap,
            @NonNull Bitmap maskBitmap
    ) {
        if (!context.isActive()) return;

        VisibleParams vp = material.getVisibleParams();
        // The old scales are read before updateMaterialBitmap, and the new scale is written onto
        // the material's VisibleParams after it.
        float oldScaleX = vp.scaleX;
        float oldScaleY = vp.scaleY;

        float originalVisibleWidth = vp.width * oldScaleX;
        float originalVisibleHeight = vp.height * oldScaleY;
        float originalMax = Math.max(originalVisibleWidth, originalVisibleHeight);

        float newMax = Math.max(newCutout.getWidth(), newCutout.getHeight());

        // Keep the replaced image at the same on-screen size as the old one.
        float newScale = originalMax / newMax;

        material.setCutoutData(newMaskUri, newOriginalUri, null);
        context.setCutoutSources(originalBitmap, maskBitmap, newOriginalUri, newMaskUri);
        context.updateMaterialBitmap(newCutout, material, true);
        material.getVisibleParams().scaleX = newScale;
        material.getVisibleParams().scaleY = newScale;
        context.finishReplace();
    }

    /**
     * Applies a picked gallery image to the stored replace target. Returns early when the canvas
     * isn't ready. A missing target still calls clearReplaceTarget before returning.
     */
    public static void handleGalleryReplace(
            @NonNull BGEditActivityNew context,
            @NonNull GalleryImage galleryImage
    ) {
        Log.i("MECanvas", "replace.handler.fromGallery.enter thread=" + Thread.currentThread().getName()
                + " uri=" + galleryImage.getUri());
        if (!context.isCanvasReady()) {
            Log.w("MECanvas", "replace.handler.fromGallery.skip.canvasNotReady thread=" + Thread.currentThread().getName());
            return;
        }

        ImageMaterial target = context.getReplaceTarget();
        if (target == null) {
            Log.w("MECanvas", "replace.handler.fromGallery.skip.noTarget thread=" + Thread.currentThread().getName());
            context.clearReplaceTarget();
            return;
        }

        boolean isForeground = isForegroundImage(target);
        Log.i("MECanvas", "replace.handler.fromGallery.target thread=" + Thread.currentThread().getName()
                + " targetId=" + target.getId() + " isForeground=" + isForeground);
        if (isForeground) {
            Log.i("MECanvas", "replace.handler.fromGallery.branch.foregroundCutout thread=" + Thread.currentThread().getName());
            loadForegroundFromGallery(context, galleryImage);
        } else {
            // The Glide call is wrapped so that a synchronous exception while starting the load
            // still hides the loading indicator.
            try {
                context.showLoading();
                Log.i("MECanvas", "replace.handler.fromGallery.glide.loadStart thread=" + Thread.currentThread().getName());

                Glide.with(context)
                        .asBitmap()
                        .load(galleryImage.getUri())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                Log.i("MECanvas", "replace.handler.fromGallery.glide.ready thread=" + Thread.currentThread().getName()
                                        + " w=" + resource.getWidth() + " h=" + resource.getHeight());
                                // A plain replacement image has no mask, so all cutout fields on
                                // the target are set to null before its bitmap is replaced.
                                target.setCutoutData(null, null, null);
                                context.replaceImageBitmap(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                Log.w("MECanvas", "replace.handler.fromGallery.glide.cleared thread=" + Thread.currentThread().getName());
                                // Loading is hidden through runOnUiThread on both clear and
                                // failure.
                                context.runOnUiThread(context::hideLoading);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                Log.w("MECanvas", "replace.handler.fromGallery.glide.failed thread=" + Thread.currentThread().getName());
                                context.runOnUiThread(context::hideLoading);
                            }
                        });
            } catch (Exception e) {
                Log.e("MECanvas", "replace.handler.fromGallery.exception thread=" + Thread.currentThread().getName(), e);
                context.hideLoading();
            }
        }
    }

    /**
     * Returns before showing loading when the activity reports it is busy. Otherwise the decoded
     * bitmap goes to startForegroundCutout, and a cleared or failed load only hides loading.
     */
    private static void loadForegroundFromGallery(
            @NonNull BGEditActivityNew context,
            @NonNull GalleryImage galleryImage
    ) {
        try {
            if (context.isBusy()) return;

            context.showLoading();

            Glide.with(context)
                    .asBitmap()
                    .load(galleryImage.getUri())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> t) {
                            context.startForegroundCutout(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            context.runOnUiThread(context::hideLoading);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            context.runOnUiThread(context::hideLoading);
                        }
                    });

        } catch (Exception e) {
            context.hideLoading();
        }
    }
}
