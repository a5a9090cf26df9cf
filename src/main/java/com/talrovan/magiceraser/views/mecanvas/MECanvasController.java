/*
 * Applies edits to the current draw board and then has the renderer reload the board. The edits
 * are adding stickers and images, swapping or expanding a material's bitmap, and replacing the
 * background with a color or an image. The package-level start* methods hand the work to
 * canvas.runOnWorkerThread. The worker step changes the board and then queues a renderCore update
 * and requestRender on canvasView's event queue, which is the GL side. Some paths then notify
 * through canvas.post, or pass the caller's callback to BackgroundRunner. The board, history,
 * selection and background material all live on the MECanvas passed in, which this controller
 * reads and writes directly.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.talrovan.magiceraser.data.models.materials.CollageImageMaterial;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.data.models.sources.image.ImageSource;
import com.talrovan.magiceraser.data.models.sources.image.NetworkImageSource;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.BackgroundRunner;

import java.util.List;

/**
 * Controller for {@link MECanvas}.
 * Mutates the DrawBoard (add/remove materials, background swaps) and
 * dispatches the matching board reloads to the GL side.
 */
final class MECanvasController {

    /**
     * Owning canvas. It supplies the draw board, history, renderer, view and selection state that
     * every method here reads or changes.
     */
    private final MECanvas canvas;

    MECanvasController(MECanvas canvas) {
        this.canvas = canvas;
    }

    // ── Add Sticker Family ────────────────────────────────────────────────

    private void finishAddSticker(ImageMaterial material) {
        // Runs through canvas.post after addNetworkSticker has already added and selected the
        // sticker, so listeners see it in place.
        canvas.onStickerChanged(material);
        canvas.notifyCanvasChanged();
    }

    /**
     * Worker-thread step. It saves history before any change, then builds a sticker material from
     * the downloaded bitmap. It places the sticker above every existing layer, sizes and selects
     * it, then queues the GL add and posts the listeners.
     */
    private void addNetworkSticker(String imageUrl, Bitmap bitmap) {
        canvas.history.saveState();

        ImageSource source = new NetworkImageSource(canvas.getContext(), imageUrl, bitmap);
        ImageMaterial material = new ImageMaterial();
        material.setSource(source);
        material.markAsSticker();
        material.setImageUrl(imageUrl);
        material.setThumbUrl(imageUrl);

        // The search starts at 0, so on an empty board, or one holding only negative layers such
        // as a background at -100, the sticker gets layer 1. Otherwise it goes one above the
        // current top.
        int maxLayerIndex = 0;
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) {
            if (m.layerIndex > maxLayerIndex) {
                maxLayerIndex = m.layerIndex;
            }
        }
        material.layerIndex = maxLayerIndex + 1;

        // Position is reset to 0,0; only the scale depends on the bitmap.
        material.getVisibleParams().x = 0.0f;
        material.getVisibleParams().y = 0.0f;
        float canvasW = canvas.getDrawBoardWidth();
        float canvasH = canvas.getDrawBoardHeight();
        float imgW = bitmap.getWidth();
        float imgH = bitmap.getHeight();
        // The sticker targets a quarter of the shorter board side. For example, a 1080x1920 board
        // and a 540x300 bitmap give target 270 and maxDim 540, so scale 0.5. The ratio is clamped
        // to 0.1–2.0, and a bitmap with no size falls back to 0.5.
        float targetSize = Math.min(canvasW, canvasH) * 0.25f;
        float maxDim = Math.max(imgW, imgH);
        float scale = maxDim > 0 ? Math.max(0.1f, Math.min(2.0f, targetSize / maxDim)) : 0.5f;
        material.getVisibleParams().scaleX = scale;
        material.getVisibleParams().scaleY = scale;

        // Board and selection change first on this thread, so the queued GL add and the posted
        // listeners both see the new material.
        canvas.getCurrentDrawBoard().addItem(material);
        canvas.setSelectedItemInternal(material);
        // Adds just this material to the renderer rather than reloading the whole board.
        canvas.canvasView.queueEvent(() -> addMaterialToCanvas(material));
        canvas.post(() -> finishAddSticker(material));
    }

    // ── Replace Material Bitmap ─────────────────────────────────────────────

    private static void notifyMaterialReady(MECanvas.MaterialCallback callback, ImageMaterial material) {
        // A null callback is allowed and simply skipped.
        if (callback != null) {
            callback.onResult(material);
        }
    }

    /**
     * Runs on canvasView's queue after an expand. It reloads the whole board and requests a frame,
     * and only then hands the callback to BackgroundRunner, so the caller is told after the reload
     * was issued.
     */
    private void finishReplaceCallback(MECanvas.MaterialCallback callback, ImageMaterial material) {
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
        BackgroundRunner.execute(() -> notifyMaterialReady(callback, material));
    }

    /**
     * Worker-thread step of startApplyExpand, which has already required a non-null bitmap and an
     * ImageMaterial base, so the cast below cannot fail.
     */
    private void applyExpandedBitmap(
            MaterialBase base,
            RectF originalBounds,
            Bitmap newBitmap,
            float expandSize,
            MECanvas.MaterialCallback callback) {
        ImageMaterial imageMaterial = (ImageMaterial) base;
        // Collage frames get no bounds and keep their size; their crop is refitted to the frame
        // aspect instead. Other images take the expanded bitmap's pixel size.
        if (imageMaterial instanceof CollageImageMaterial) {
            imageMaterial.applyExpand(newBitmap, null, expandSize);
            fitCollageCrop((CollageImageMaterial) imageMaterial, newBitmap);
        } else {
            imageMaterial.applyExpand(newBitmap, originalBounds, expandSize);
            imageMaterial.getVisibleParams().width = newBitmap.getWidth();
            imageMaterial.getVisibleParams().height = newBitmap.getHeight();
        }

        canvas.canvasView.queueEvent(() -> finishReplaceCallback(callback, imageMaterial));
    }

    /**
     * Runs on canvasView's queue. The callback is handed to BackgroundRunner only after the board
     * reload and render request are issued.
     */
    private void reloadBoardAfterReplace(ImageMaterial finalMaterial, MECanvas.MaterialCallback callback) {
        Log.i("MECanvas", "replace.ctrl.replace.gl.loadBoard thread=" + Thread.currentThread().getName());
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
        Log.i("MECanvas", "replace.ctrl.replace.gl.requestRender thread=" + Thread.currentThread().getName());
        BackgroundRunner.execute(() -> notifyReplaceComplete(finalMaterial, callback));
    }

    /**
     * Worker-thread step of a bitmap replace. base is cast to ImageMaterial without a check, so it
     * must be one. The new source keeps the existing geometry, then one of three paths sets size
     * and crop. Collages refit their crop, preserveCrop scales the new bitmap by the old crop
     * fractions, and otherwise applyReplaceResets runs and the size becomes the full bitmap.
     */
    private void onReplaceBitmapReady(
            Bitmap newBitmap,
            MaterialBase base,
            boolean preserveCrop,
            MECanvas.MaterialCallback callback) {
        Log.i("MECanvas", "replace.ctrl.replace.ready thread=" + Thread.currentThread().getName());
        BitmapSource source = new BitmapSource(newBitmap);
        ImageMaterial imageMaterial = (ImageMaterial) base;

        imageMaterial.setSourcePreserveGeometry(source);

        if (imageMaterial instanceof CollageImageMaterial) {
            Log.i("MECanvas", "replace.ctrl.replace.path.collage thread=" + Thread.currentThread().getName());
            fitCollageCrop((CollageImageMaterial) imageMaterial, newBitmap);
        } else if (preserveCrop) {
            Log.i("MECanvas", "replace.ctrl.replace.path.preserveCrop thread=" + Thread.currentThread().getName());
            // Crop width and height are fractions that default to 1 when there is no crop. For
            // example, old crop width 0.5 and a new 800 px wide bitmap give width 400. Math.max
            // keeps each side at least 1 px.
            CropParams oldCrop = imageMaterial.getCropParams();
            float widthRatio = oldCrop != null ? oldCrop.width : 1.0f;
            float heightRatio = oldCrop != null ? oldCrop.height : 1.0f;
            imageMaterial.getVisibleParams().width = Math.max(1, Math.round(newBitmap.getWidth() * widthRatio));
            imageMaterial.getVisibleParams().height = Math.max(1, Math.round(newBitmap.getHeight() * heightRatio));
        } else {
            Log.i("MECanvas", "replace.ctrl.replace.path.resetCrop thread=" + Thread.currentThread().getName());
            imageMaterial.applyReplaceResets();
            imageMaterial.getVisibleParams().width = newBitmap.getWidth();
            imageMaterial.getVisibleParams().height = newBitmap.getHeight();
        }

        canvas.getCurrentDrawBoard().addItem(imageMaterial);
        canvas.getCurrentDrawBoard().removeMaterial(base);
        Log.i("MECanvas", "replace.ctrl.replace.drawBoard.swapped thread=" + Thread.currentThread().getName() + " newId=" + imageMaterial.getId());

        // The reload is queued only after the board change, so the renderer loads the updated
        // material list.
        canvas.canvasView.queueEvent(() -> reloadBoardAfterReplace(imageMaterial, callback));
    }

    /**
     * Logs the material id, then calls the callback if one was given; a null callback is skipped.
     */
    private static void notifyReplaceComplete(ImageMaterial finalMaterial, MECanvas.MaterialCallback callback) {
        Log.i("MECanvas", "replace.ctrl.replace.complete thread=" + Thread.currentThread().getName() + " materialId=" + finalMaterial.getId());
        if (callback != null) {
            callback.onResult(finalMaterial);
        }
    }

    /**
     * Full-board reload on canvasView's queue, so renderCore is only called there.
     */
    private void reloadBoardAfterSticker() {
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
    }

    private void finishReplaceSticker(ImageMaterial existingMaterial) {
        canvas.onStickerChanged(existingMaterial);
        canvas.notifyCanvasChanged();
    }

    /**
     * Worker-thread step that keeps the same material object and only swaps its source for a
     * network source. The source is built from the URL and the already-downloaded bitmap, and the
     * material is resized to the bitmap's pixels. History is saved before the change.
     */
    private void replaceWithNetworkImage(String imageUrl, Bitmap bitmap, ImageMaterial existingMaterial) {
        canvas.history.saveState();

        ImageSource source = new NetworkImageSource(canvas.getContext(), imageUrl, bitmap);
        existingMaterial.setSource(source);
        existingMaterial.getVisibleParams().width = bitmap.getWidth();
        existingMaterial.getVisibleParams().height = bitmap.getHeight();
        canvas.getCurrentDrawBoard().addItem(existingMaterial);
        canvas.getCurrentDrawBoard().removeMaterial(existingMaterial);
        // The material is selected, then the board reload is queued and the sticker listeners are
        // posted, in the same order as addNetworkSticker.
        canvas.setSelectedItemInternal(existingMaterial);
        canvas.canvasView.queueEvent(() -> reloadBoardAfterSticker());
        canvas.post(() -> finishReplaceSticker(existingMaterial));
    }

    private void reloadBoardAfterColor() {
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
    }

    /**
     * Worker-thread step. An existing color background is edited in place and reset to full size
     * at the origin with unit scale. Any other background is replaced by a new ColorMaterial that
     * keeps the old position and rotation, or starts at the origin when there was none.
     */
    private void setBackgroundColor(int color, int width, int height) {
        // Selection is checked before the swap, because a replaced background is a new object. If
        // the old one was selected, the new background is selected afterwards.
        boolean wasSelected = canvas.getBackgroundMaterialInternal() != null && canvas.getBackgroundMaterialInternal() == canvas.getSelectedMaterial();

        if (canvas.getBackgroundMaterialInternal() instanceof ColorMaterial) {
            ColorMaterial cm = (ColorMaterial) canvas.getBackgroundMaterialInternal();
            cm.color = color;
            VisibleParams vp = cm.getVisibleParams();
            vp.width = width;
            vp.height = height;
            vp.x = 0.0f;
            vp.y = 0.0f;
            vp.scaleX = 1.0f;
            vp.scaleY = 1.0f;
        } else {
            // Keeps the background below everything: one under the current lowest layer, and never
            // above -100. For example, lowest layer 0 gives min(-1, -100) = -100, and lowest -150
            // gives -151.
            int mixed = Math.min(canvas.getMinLayerIndex() - 1, -100);

            ColorMaterial bgMaterial = new ColorMaterial(color, width, height);
            bgMaterial.layerIndex = mixed;

            // The old background's position and rotation carry over, but its scale is not copied.
            if (canvas.getBackgroundMaterialInternal() != null) {
                bgMaterial.getVisibleParams().x = canvas.getBackgroundMaterialInternal().getVisibleParams().x;
                bgMaterial.getVisibleParams().y = canvas.getBackgroundMaterialInternal().getVisibleParams().y;
                bgMaterial.getVisibleParams().rotation = canvas.getBackgroundMaterialInternal().getVisibleParams().rotation;

                canvas.getCurrentDrawBoard().removeMaterial(canvas.getBackgroundMaterialInternal());
            } else {
                bgMaterial.getVisibleParams().x = 0.0f;
                bgMaterial.getVisibleParams().y = 0.0f;
                bgMaterial.getVisibleParams().scaleX = 1.0f;
                bgMaterial.getVisibleParams().scaleY = 1.0f;
            }

            canvas.setBackgroundMaterialInternal(bgMaterial);

            canvas.getCurrentDrawBoard().addItem(bgMaterial);
        }
        if (wasSelected) {
            canvas.setSelectedMaterial(canvas.getBackgroundMaterial());
        }
        canvas.canvasView.queueEvent(() -> reloadBoardAfterColor());
    }

    private void reloadBoardAfterImage() {
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
    }

    /**
     * Worker-thread step mirroring setBackgroundColor. An existing image background is updated in
     * place, keeping its position and rotation. Any other background is replaced by a new
     * ImageMaterial at the lowest layer. resetCrop is used only on the in-place path.
     */
    private void setBackgroundImage(String imageUrl, Bitmap bitmap, boolean resetCrop, int width, int height, String thumbUrl, String groupName) {
        // A non-empty URL gives a NetworkImageSource that also holds the bitmap; a null or empty
        // URL wraps the bitmap alone.
        ImageSource source = (imageUrl != null && !imageUrl.isEmpty())
                ? new NetworkImageSource(canvas.getContext(), imageUrl, bitmap)
                : new BitmapSource(bitmap);
        boolean wasSelected = canvas.getBackgroundMaterialInternal() != null && canvas.getBackgroundMaterialInternal() == canvas.getSelectedMaterial();

        if (canvas.getBackgroundMaterialInternal() instanceof ImageMaterial) {
            ImageMaterial im = (ImageMaterial) canvas.getBackgroundMaterialInternal();
            // Resets run before the new source is set.
            if (resetCrop) {
                im.applyReplaceResets();
            }
            im.setSource(source);
            VisibleParams vp = im.getVisibleParams();
            vp.width = width;
            vp.height = height;
            vp.scaleX = 1.0f;
            vp.scaleY = 1.0f;
            im.setImageUrl(imageUrl);
            im.setThumbUrl(thumbUrl);
            im.setGroupName(groupName);
        } else {
            // Same layer rule as the color background: min(lowest - 1, -100).
            int mixed = Math.min(canvas.getMinLayerIndex() - 1, -100);

            ImageMaterial bgImage = new ImageMaterial(source);
            bgImage.layerIndex = mixed;
            bgImage.getVisibleParams().width = width;
            bgImage.getVisibleParams().height = height;
            bgImage.getVisibleParams().scaleX = 1.0f;
            bgImage.getVisibleParams().scaleY = 1.0f;
            bgImage.setImageUrl(imageUrl);
            bgImage.setThumbUrl(thumbUrl);
            bgImage.setGroupName(groupName);
            
            if (canvas.getBackgroundMaterialInternal() != null) {
                bgImage.getVisibleParams().x = canvas.getBackgroundMaterialInternal().getVisibleParams().x;
                bgImage.getVisibleParams().y = canvas.getBackgroundMaterialInternal().getVisibleParams().y;
                bgImage.getVisibleParams().rotation = canvas.getBackgroundMaterialInternal().getVisibleParams().rotation;

                canvas.getCurrentDrawBoard().removeMaterial(canvas.getBackgroundMaterialInternal());
            } else {
                bgImage.getVisibleParams().x = 0.0f;
                bgImage.getVisibleParams().y = 0.0f;
                bgImage.getVisibleParams().scaleX = 1.0f;
                bgImage.getVisibleParams().scaleY = 1.0f;
            }

            canvas.setBackgroundMaterialInternal(bgImage);

            canvas.getCurrentDrawBoard().addItem(bgImage);
        }
        if (wasSelected) {
            canvas.setSelectedMaterial(canvas.getBackgroundMaterial());
        }

        canvas.canvasView.queueEvent(() -> reloadBoardAfterImage());
    }

    // ── Collage Crop Helpers ─────────────────────────────────────────────

    /** Wraps an angle in radians into roughly [-PI, PI]. */
    private float normalizeAngle(float rotation) {
        // NaN or infinite angles become 0, so the quarter-turn count in fitCollageCrop stays
        // defined.
        if (!Float.isFinite(rotation)) {
            return 0f;
        }
        // Java % keeps the sign of the dividend, giving a value in (-2π, 2π), and one shift by 2π
        // brings it near [-π, π]. For example, 4.0 becomes 4.0 - 6.283 = -2.283, and -4.0 becomes
        // 2.283.
        float normalized = rotation % 6.2831855f;
        if (normalized > Math.PI) {
            normalized -= 6.2831855f;
        } else if (normalized < -Math.PI) {
            normalized += 6.2831855f;
        }
        return normalized;
    }

    /** Centers a crop on the bitmap that matches the collage frame's aspect ratio. */
    private void fitCollageCrop(CollageImageMaterial collage, Bitmap bitmap) {
        // Nothing changes for a null collage, a missing or recycled bitmap, or a frame with zero
        // or negative size.
        if (collage == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        VisibleParams vp = collage.getVisibleParams();
        // Frame size is the base size times scale, taken as absolute so negative scales still give
        // a positive size.
        float frameWidth = Math.abs(vp.width * vp.scaleX);
        float frameHeight = Math.abs(vp.height * vp.scaleY);
        if (frameWidth <= 0f || frameHeight <= 0f) {
            return;
        }

        // Both sides are floored at 1 to avoid dividing by zero, and the float numerator keeps the
        // division in floating point.
        float imageAspect = Math.max(1f, bitmap.getWidth()) / Math.max(1, bitmap.getHeight());
        float frameAspect = frameWidth / frameHeight;

        CropParams cropParams = collage.getCropParams();
        // A material with no crop gets a new CropParams, which is filled below and set on the
        // material.
        if (cropParams == null) {
            cropParams = new CropParams();
        }

        float cropWidth;
        float cropHeight;

        // Counts quarter turns of the crop rotation. π/2 gives 1, -π/2 also gives 1 after abs, and
        // π gives 2. An odd count marks the orientation as swapped.
        int rotation90Steps = Math.abs(Math.round(normalizeAngle(cropParams.rotation) / 1.5707964f)) % 4;
        boolean orientationSwapped = (rotation90Steps & 1) == 1;

        // Swapped case: a 2000x1000 image (aspect 2) in a 300x300 frame gives effectiveAspect 2,
        // so crop width 1 and height 0.5.
        if (orientationSwapped) {
            float effectiveAspect = imageAspect / Math.max(1e-6f, frameAspect);
            if (effectiveAspect >= 1f) {
                cropWidth = 1f;
                cropHeight = Math.min(1f, 1f / effectiveAspect);
            } else {
                cropWidth = Math.min(1f, effectiveAspect);
                cropHeight = 1f;
            }
        } else if (imageAspect > frameAspect) {
            cropWidth = Math.min(1f, frameAspect / imageAspect);
            cropHeight = 1f;
        } else {
            cropWidth = 1f;
            cropHeight = Math.min(1f, imageAspect / Math.max(1e-6f, frameAspect));
        }

        cropParams.width = cropWidth;
        cropParams.height = cropHeight;
        // The offsets center the crop, so width 0.5 gives x = 0.25. clamp() runs before the crop
        // is stored.
        cropParams.x = (1f - cropWidth) * 0.5f;
        cropParams.y = (1f - cropHeight) * 0.5f;
        cropParams.clamp();
        collage.setCropParams(cropParams);
    }

    // ── Add Image Helper ─────────────────────────────────────────────────

    private void reloadBoard() {
        canvas.renderCore.setDrawBoard(canvas.getCurrentDrawBoard());
        canvas.canvasView.requestRender();
    }

    /**
     * Worker-thread step that adds the bitmap as a new foreground image, one layer above the
     * current top (layer 1 on an empty board). It uses full pixel size with the given position and
     * scale, and resets rotation, flips and alpha. It is not selected and no history is saved.
     */
    private void addImageAt(Bitmap bitmap, float x, float y, float scaleX, float scaleY) {
        ImageSource source = new BitmapSource(bitmap);
        ImageMaterial material = new ImageMaterial(source);
        int maxIdx = 0;
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) {
            if (m.layerIndex > maxIdx) {
                maxIdx = m.layerIndex;
            }
        }
        material.layerIndex = maxIdx + 1;
        material.getVisibleParams().width = bitmap.getWidth();
        material.getVisibleParams().height = bitmap.getHeight();
        material.getVisibleParams().x = x;
        material.getVisibleParams().y = y;
        material.getVisibleParams().scaleX = scaleX;
        material.getVisibleParams().scaleY = scaleY;
        material.getVisibleParams().rotation = 0f;
        material.getVisibleParams().hFlip = false;
        material.getVisibleParams().vFlip = false;
        material.getVisibleParams().alpha = 1f;
        material.setForeground(true);
        canvas.getCurrentDrawBoard().addItem(material);
        canvas.canvasView.queueEvent(() -> reloadBoard());
    }

    private void addMaterialToCanvas(ImageMaterial material) {
        canvas.renderCore.addMaterial(material);
        canvas.canvasView.requestRender();
    }

    /**
     * A replace with preserveCrop false, so the crop is reset.
     */
    void replaceMaterialBitmap(Bitmap newBitmap, MaterialBase base, MECanvas.MaterialCallback callback) {
        startReplaceMaterialBitmap(newBitmap, base, false, callback);
    }

    /**
     * Only logs on the calling thread; all material and board work happens in onReplaceBitmapReady
     * on the worker thread.
     */
    void startReplaceMaterialBitmap(
            Bitmap newBitmap,
            MaterialBase base,
            boolean preserveCrop,
            MECanvas.MaterialCallback callback) {
        Log.i("MECanvas", "replace.ctrl.replace.enter thread=" + Thread.currentThread().getName() + " targetId=" + (base == null ? "null" : base.getId()) + " w=" + (newBitmap == null ? "null" : newBitmap.getWidth()) + " h=" + (newBitmap == null ? "null" : newBitmap.getHeight()) + " preserveCrop=" + preserveCrop);
        canvas.runOnWorkerThread(() -> onReplaceBitmapReady(newBitmap, base, preserveCrop, callback));
    }

    void startReplaceWithUrl(Bitmap bitmap, String imageUrl, ImageMaterial existingMaterial) {
        canvas.runOnWorkerThread(() -> replaceWithNetworkImage(imageUrl, bitmap, existingMaterial));
    }

    void startSetBackgroundColor(int color, int width, int height) {
        canvas.runOnWorkerThread(() -> setBackgroundColor(color, width, height));
    }

    void startSetBackgroundImage(Bitmap bitmap, int width, int height, String imageUrl, String thumbUrl, String groupName, boolean resetCrop) {
        canvas.runOnWorkerThread(() -> setBackgroundImage(imageUrl, bitmap, resetCrop, width, height, thumbUrl, groupName));
    }

    void startAddImageAt(Bitmap bitmap, float x, float y, float scaleX, float scaleY) {
        canvas.runOnWorkerThread(() -> addImageAt(bitmap, x, y, scaleX, scaleY));
    }

    void startAddNetworkSticker(Bitmap bitmap, String imageUrl) {
        canvas.runOnWorkerThread(() -> addNetworkSticker(imageUrl, bitmap));
    }

    void startApplyExpand(
            Bitmap newBitmap,
            MaterialBase base,
            RectF originalBounds,
            float expandSize,
            MECanvas.MaterialCallback callback) {
        // Returns without calling the callback when there is no bitmap or the target is not an
        // ImageMaterial, which also covers a null base.
        if (newBitmap == null || !(base instanceof ImageMaterial)) {
            return;
        }
        canvas.runOnWorkerThread(() -> applyExpandedBitmap(base, originalBounds, newBitmap, expandSize, callback));
    }

    /**
     * Returns the canvas's background material. When none is set, it takes the material with the
     * lowest layerIndex (the first found on ties) and stores it as the background, so later calls
     * return it directly. Returns null on an empty board.
     */
    MaterialBase getBackgroundOrBottomMaterial() {
        MaterialBase current = canvas.getBackgroundMaterialInternal();
        if (current != null) return current;

        List<MaterialBase> materials = canvas.getCurrentDrawBoard().getMaterials();
        if (materials.isEmpty()) return null;

        MaterialBase bottom = null;
        int minLayer = Integer.MAX_VALUE;
        for (MaterialBase m : materials) {
            if (m.layerIndex < minLayer) {
                minLayer = m.layerIndex;
                bottom = m;
            }
        }
        canvas.setBackgroundMaterialInternal(bottom);
        return bottom;
    }

    /**
     * Scans every material and returns the last foreground ImageMaterial in board order, or null
     * if there is none.
     */
    ImageMaterial getForegroundImageMaterial() {
        ImageMaterial result = null;
        for (MaterialBase m : canvas.getCurrentDrawBoard().getMaterials()) {
            if (m instanceof ImageMaterial && m.isForeground()) {
                result = (ImageMaterial) m;
            }
        }
        return result;
    }
}
