/*
 * Turns a collage project's normalized layout cells into pixel rectangles and crops, then pushes
 * them onto image materials. computeCells maps each cell onto an inset canvas, applies gaps, a
 * minimum size and a slight bleed, and derives a crop from the photo's bitmap size. applyLayout
 * then sizes, positions, crops and borders the materials in list order and hides any extras.
 * Photos, cells and materials pair by index, so the i-th photo lands in the i-th cell. The
 * layouter holds only its three tuning values and keeps no state between calls.
 */
package app.layout;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.image.ImageSource;
import com.talrovan.magiceraser.models.CropParams;

import java.util.ArrayList;
import java.util.List;

public class CollageLayouter {
    /**
     * Minimum width and height, in pixels, that expandRect enforces on each cell rectangle.
     */
    private float scale;
    /**
     * Smallest normalized crop side allowed. fitRatio and the crop clamps keep sides between this
     * value and 1.
     */
    private float minCropRatio;
    /**
     * Fraction of a cell's size that insetAndClip adds on each side before clipping to the canvas.
     * Zero disables it.
     */
    private float insetFraction;

    public CollageLayouter() {
        // Defaults: cells at least 1 pixel each way, crops no narrower than 2% of the source, and
        // a 0.1% bleed per side.
        this(1.0f, 0.02f, 0.001f);
    }

    public CollageLayouter(float scale, float minCropRatio, float insetFraction) {
        this.scale = scale;
        this.minCropRatio = minCropRatio;
        this.insetFraction = insetFraction;
    }

    public List<CellPlacement> computeCells(
            CollageProject project,
            float canvasWidth,
            float canvasHeight,
            boolean preserveAspect,
            boolean adjustCrop) {
        // Only as many cells are placed as there are both template cells and photos. Surplus on
        // either side is ignored, and zero gives an empty list.
        int count = Math.min(project.getLayout().getCells().size(), project.getItems().size());
        if (count <= 0) {
            return new ArrayList<>();
        }
        // Negative settings count as zero. Padding is the gap split between neighbouring cells,
        // and spacingX insets the whole canvas from its edges.
        float padding = Math.max(0f, project.getSettings().getPadding());
        float inset = Math.max(0f, project.getSettings().getSpacingX());
        RectF canvasRect = cornerInsetRect(canvasWidth, canvasHeight, inset);
        List<CellPlacement> placements = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            NormalizedRect cell = project.getLayout().getCells().get(i);
            RectF rect = cellToRect(cell, canvasRect);
            rect = applyCellPadding(rect, cell, padding);
            // With the default scale of 1, this only stops a cell from collapsing below one pixel.
            rect = expandRect(rect, scale);
            RectF bounds = insetAndClip(rect, canvasRect);
            PhotoSlot item = project.getItems().get(i);
            // Null when the photo has no source or bitmap. In that case computeCrop returns the
            // stored crop, or a default one, unchanged.
            CellSize sourceSize = getSourceSize(item.getSource());
            CropParams crop = item.getCrop();
            // The crop is fitted to the cell before the clipped inset is applied
            CropParams updatedCrop = computeCrop(crop, sourceSize, rect, preserveAspect, adjustCrop);
            placements.add(new CellPlacement(i, bounds, updatedCrop));
        }
        return placements;
    }

    public void applyLayout(
            List<CellPlacement> placements,
            List<ImageMaterial> materials,
            float viewWidth,
            float viewHeight,
            float cornerRadius,
            BorderStyle border,
            boolean adjustCrop) {
        // Materials past the last placement are hidden rather than removed.
        int count = Math.min(placements.size(), materials.size());
        if (materials.isEmpty()) {
            return;
        }
        for (int i = 0; i < materials.size(); i++) {
            ImageMaterial material = materials.get(i);
            if (i < count) {
                CellPlacement placement = placements.get(i);
                material.setVisible(true);
                // The adjustCrop flag arrives in fitMaterial as its preserveAspect parameter. It
                // decides whether the material takes the precomputed crop or has its own crop
                // reshaped to the cell.
                fitMaterial(placement, material, viewWidth, viewHeight, adjustCrop);
                applyBorder(material, cornerRadius, border);
            } else {
                material.setVisible(false);
            }
        }
    }

    public float getScale() {
        return scale;
    }

    /**
     * Copies a placement's pixel bounds onto a material's visible params and chooses its crop.
     * Without preserveAspect, the placement crop is taken as is. Otherwise the material's current
     * crop is reshaped to the cell's width/height ratio, keeping its center and, where the bitmap
     * size and the previous on-screen ratio are known, its zoom level.
     */
    private void fitMaterial(
            CellPlacement placement,
            ImageMaterial material,
            float viewWidth,
            float viewHeight,
            boolean preserveAspect) {
        CropParams crop = material.getCropParams();
        if (crop == null) {
            crop = new CropParams();
        }
        // Read before the params are overwritten below, so this is the ratio of the material's
        // previous displayed size.
        Float materialRatio = getMaterialRatio(material);
        RectF bounds = placement.getBounds();
        // Rounded to whole pixels and kept at least 1, so a collapsed cell still gets a drawable
        // size.
        int targetWidth = Math.max(1, Math.round(bounds.width()));
        int targetHeight = Math.max(1, Math.round(bounds.height()));
        VisibleParams params = material.getVisibleParams();
        params.width = targetWidth;
        params.height = targetHeight;
        params.scaleX = 1f;
        params.scaleY = 1f;
        params.rotation = 0f;
        // Position relative to the view center, with the y axis pointing up
        float tx = bounds.centerX() - viewWidth * 0.5f;
        // Example: in a 1000x800 view, bounds centered at (250, 200) give x = -250 and y = 200.
        float ty = viewHeight * 0.5f - bounds.centerY();
        params.x = tx;
        params.y = ty;
        if (!preserveAspect) {
            material.setCropParams(placement.getCrop());
            return;
        }

        Float displayRatio = null;
        if (bounds.width() > 0f && bounds.height() > 0f) {
            float candidate = bounds.width() / bounds.height();
            if (isValidRatio(candidate)) {
                displayRatio = candidate;
            }
        }

        // Zero-sized or degenerate bounds fall back to the current crop, with its sides clamped
        // into [minCropRatio, 1].
        if (displayRatio == null || !isValidRatio(displayRatio)) {
            CropParams fallback = crop.clone();
            fallback.width = clampValue(fallback.width, minCropRatio, 1f);
            fallback.height = clampValue(fallback.height, minCropRatio, 1f);
            fallback.clamp();
            material.setCropParams(fallback);
            return;
        }

        ImageSource source = material.getSource();
        CellSize sourceSize = getSourceSize(source);
        float cropWidth;
        float cropHeight;
        // This branch keeps the zoom. baseVisible is the source fraction the old display shape
        // shows uncropped, and dividing it by the crop size gives how far the crop is zoomed in.
        // The new shape's full-fit size is then divided by that same factor. Example: a 2:1 source
        // with a previous ratio of 1:1 gives baseVisible 0.5x1. A crop of 0.25x0.5 means zoom 2,
        // and a 2:1 cell fits 1x1, so the new crop is 0.5x0.5.
        if (source != null && sourceSize != null && materialRatio != null && sourceSize.width > 0f && sourceSize.height > 0f) {
            float sourceRatio = sourceSize.width / sourceSize.height;
            CellSize baseVisible = fitRatio(sourceRatio, materialRatio);
            float scaleFromWidth = crop.width > 0f ? baseVisible.width / crop.width : 1f;
            float scaleFromHeight = crop.height > 0f ? baseVisible.height / crop.height : 1f;
            // The smaller of the two factors is used, floored so the divisions below never divide
            // by zero.
            float scaleX = Math.max(0.0001f, Math.min(scaleFromWidth, scaleFromHeight));
            CellSize desiredVisible = fitRatio(sourceRatio, displayRatio);
            cropWidth = desiredVisible.width / scaleX;
            cropHeight = desiredVisible.height / scaleX;
        } else {
            // Without source or ratio data, the crop keeps its area and takes the cell's ratio.
            // For example, area 0.25 at ratio 2 gives about 0.707 by 0.354.
            float area = Math.max(0.0001f, crop.width * crop.height);
            cropWidth = (float) Math.sqrt(displayRatio * area);
            cropHeight = (float) Math.sqrt(area / displayRatio);
        }
        cropWidth = Math.max(0.0001f, cropWidth);
        cropHeight = Math.max(0.0001f, cropHeight);
        // Three passes scale both sides by the same factor, so the ratio is kept. The first
        // shrinks so no side exceeds 1, the second grows so none is below minCropRatio, and the
        // third shrinks again if growing pushed a side past 1. Example with a minimum of 0.02: 1.0
        // by 0.01 grows to 2.0 by 0.02, then shrinks back to 1.0 by 0.01, so very elongated shapes
        // can end below the minimum.
        float maxSide = Math.max(cropWidth, cropHeight);
        if (maxSide > 1f) {
            float factor = 1f / maxSide;
            cropWidth *= factor;
            cropHeight *= factor;
        }
        float minSide = Math.min(cropWidth, cropHeight);
        if (minSide < minCropRatio) {
            float factor = minCropRatio / minSide;
            cropWidth *= factor;
            cropHeight *= factor;
        }
        float largestSide = Math.max(cropWidth, cropHeight);
        if (largestSide > 1f) {
            float factor = 1f / largestSide;
            cropWidth *= factor;
            cropHeight *= factor;
        }
        // The new crop is centered where the old one was, keeps its rotation, and is then passed
        // through CropParams.clamp.
        float centerX = crop.x + crop.width * 0.5f;
        float centerY = crop.y + crop.height * 0.5f;
        CropParams adjusted = new CropParams(
            centerX - cropWidth * 0.5f,
            centerY - cropHeight * 0.5f,
            cropWidth,
            cropHeight,
            crop.rotation
        );
        adjusted.clamp();
        material.setCropParams(adjusted);
    }

    /**
     * The border is switched on only when it is enabled and its width is positive. The width is
     * still stored when the border is off, and a null style leaves the previous border color in
     * place.
     */
    private void applyBorder(ImageMaterial material, float cornerRadius, BorderStyle border) {
        VisibleParams params = material.getVisibleParams();
        boolean enabled = border != null && border.isEnabled();
        float size = border != null ? Math.max(0f, border.getWidth()) : 0f;
        params.borderEnabled = enabled && size > 0f;
        params.borderSize = size;
        params.cornerRadius = Math.max(0f, cornerRadius);
        if (border != null) {
            params.borderColor = border.getColor();
        }
    }

    /**
     * The inset is capped at half the smaller side, and the rectangle is kept at least 1 pixel
     * wide and tall. Example: a 100x60 canvas with inset 40 uses 30, giving left 30, top 30, right
     * 70 and bottom 31.
     */
    private RectF cornerInsetRect(float width, float height, float inset) {
        float safeInset = Math.max(0f, Math.min(inset, Math.min(width, height) * 0.5f));
        float left = safeInset;
        float top = safeInset;
        float right = Math.max(left + 1f, width - safeInset);
        float bottom = Math.max(top + 1f, height - safeInset);
        return new RectF(left, top, right, bottom);
    }

    private float clampValue(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps a 0–1 cell onto the canvas rectangle. If a negative size occurs, right and bottom are
     * pulled back to left and top.
     */
    private RectF cellToRect(NormalizedRect cell, RectF canvas) {
        float left = canvas.left + cell.x * canvas.width();
        float top = canvas.top + cell.y * canvas.height();
        float right = left + cell.width * canvas.width();
        float bottom = top + cell.height * canvas.height();
        // Snap cells that touch the canvas border to its exact edges
        if (cell.x <= 0.001f) {
            left = canvas.left;
        }
        if (cell.y <= 0.001f) {
            top = canvas.top;
        }
        if (cell.x + cell.width >= 0.999f) {
            right = canvas.right;
        }
        if (cell.y + cell.height >= 0.999f) {
            bottom = canvas.bottom;
        }
        if (right < left) {
            right = left;
        }
        if (bottom < top) {
            bottom = top;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Each interior edge loses half the spacing, so two neighbours together leave a full gap while
     * edges on the canvas border stay flush. Example: spacing 10 in a two-column layout moves the
     * left cell's right edge in by 5 and the right cell's left edge in by 5.
     */
    private RectF applyCellPadding(RectF rect, NormalizedRect cell, float spacing) {
        if (spacing <= 0f) {
            return rect;
        }
        float half = spacing * 0.5f;
        boolean cellLeft = Math.abs(cell.x) < 0.001f;
        boolean cellRight = Math.abs((cell.x + cell.width) - 1f) < 0.001f;
        boolean cellTop = Math.abs(cell.y) < 0.001f;
        boolean cellBottom = Math.abs((cell.y + cell.height) - 1f) < 0.001f;
        float insetLeft = cellLeft ? 0f : half;
        float insetRight = cellRight ? 0f : half;
        float insetTop = cellTop ? 0f : half;
        float insetBottom = cellBottom ? 0f : half;
        float left = rect.left + insetLeft;
        float top = rect.top + insetTop;
        float right = rect.right - insetRight;
        float bottom = rect.bottom - insetBottom;
        if (right < left) {
            right = left;
        }
        if (bottom < top) {
            bottom = top;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Grows the rectangle by insetFraction of its size on every side and keeps only the part
     * inside the canvas, so neighbouring cells overlap slightly. A 200-pixel-wide cell grows by
     * 0.2 pixels per side. If the grown rectangle misses the canvas entirely, the unmodified
     * rectangle is returned.
     */
    private RectF insetAndClip(RectF rect, RectF clip) {
        if (insetFraction <= 0f || rect.width() <= 0f || rect.height() <= 0f) {
            return rect;
        }
        float insetX = rect.width() * insetFraction;
        float insetY = rect.height() * insetFraction;
        if (insetX == 0f && insetY == 0f) {
            return rect;
        }
        RectF expanded = new RectF(rect.left - insetX, rect.top - insetY,
                rect.right + insetX, rect.bottom + insetY);
        RectF intersected = new RectF(expanded);
        // RectF.intersect changes intersected in place and returns false when there is no overlap.
        if (intersected.intersect(clip)) {
            return intersected;
        }
        return rect;
    }


    /**
     * Enforces a minimum size of factor on each side while keeping the top-left corner. Larger
     * rectangles pass through unchanged.
     */
    private RectF expandRect(RectF rect, float factor) {
        float width = Math.max(factor, rect.width());
        float height = Math.max(factor, rect.height());
        return new RectF(rect.left, rect.top, rect.left + width, rect.top + height);
    }

    /**
     * Returns the normalized width and height of the largest source region with targetRatio, each
     * clamped to [minCropRatio, 1]. Example: a 16:9 source in a square target gives width 0.5625
     * and height 1.
     */
    private CellSize fitRatio(float sourceRatio, float targetRatio) {
        if (sourceRatio > targetRatio) {
            return new CellSize(clampValue(targetRatio / sourceRatio, minCropRatio, 1f), 1f);
        }
        return new CellSize(1f, clampValue(sourceRatio / targetRatio, minCropRatio, 1f));
    }

    /**
     * Chooses a cell crop in one of three ways. With both preserveAspect and adjustCrop, the
     * stored crop is only clamped. With preserveAspect alone, a crop already matching the cell
     * ratio within 0.001 is kept, and any other crop is refitted around the same center. Without
     * preserveAspect, a centered full-fit crop is returned. Missing sizes or invalid ratios return
     * the input crop.
     */
    private CropParams computeCrop(
            CropParams crop,
            CellSize size,
            RectF rect,
            boolean preserveAspect,
            boolean adjustCrop) {
        if (crop == null) {
            crop = new CropParams();
        }
        if (size == null || size.width <= 0f || size.height <= 0f) {
            return crop;
        }
        if (rect.width() <= 0f || rect.height() <= 0f) {
            return crop;
        }
        float sourceRatio = size.width / size.height;
        float cellRatio = rect.width() / rect.height();
        if (!isValidRatio(sourceRatio) || !isValidRatio(cellRatio)) {
            return crop;
        }
        if (preserveAspect) {
            if (adjustCrop) {
                CropParams adjusted = crop.clone();
                adjusted.width = clampValue(adjusted.width, minCropRatio, 1f);
                adjusted.height = clampValue(adjusted.height, minCropRatio, 1f);
                adjusted.clamp();
                return adjusted;
            }
            float centerX = crop.x + crop.width * 0.5f;
            float centerY = crop.y + crop.height * 0.5f;
            float currentRatio = crop.height > 0f ? (crop.width / crop.height) : 0f;
            CellSize newSize;
            if (crop.width > 0f && crop.height > 0f && isValidRatio(currentRatio) && Math.abs(currentRatio - cellRatio) <= 0.001f) {
                newSize = new CellSize(clampValue(crop.width, minCropRatio, 1f),
                    clampValue(crop.height, minCropRatio, 1f));
            } else {
                newSize = fitRatio(sourceRatio, cellRatio);
            }
            float x = centerX - newSize.width * 0.5f;
            float y = centerY - newSize.height * 0.5f;
            CropParams updated = new CropParams(x, y, newSize.width, newSize.height, crop.rotation);
            updated.clamp();
            return updated;
        }
        // Example: a 4:3 source in a square cell gives width 0.75, height 1, x 0.125 and y 0. The
        // input crop's values are not used here.
        CellSize base = fitRatio(sourceRatio, cellRatio);
        float width = base.width;
        float height = base.height;
        float x = (1f - width) * 0.5f;
        float y = (1f - height) * 0.5f;
        return new CropParams(x, y, width, height);
    }

    /**
     * Ratio of the displayed size, meaning width and height times the absolute scale. Null when
     * either side is zero or the ratio is not finite.
     */
    private Float getMaterialRatio(ImageMaterial material) {
        VisibleParams params = material.getVisibleParams();
        float width = Math.abs(params.scaleX) * params.width;
        float height = Math.abs(params.scaleY) * params.height;
        if (width <= 0f || height <= 0f) {
            return null;
        }
        float ratio = width / height;
        return isValidRatio(ratio) ? ratio : null;
    }

    /**
     * Pixel size of the source bitmap, or null if there is no source or it has no bitmap.
     */
    private CellSize getSourceSize(ImageSource source) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.getBitmap();
        if (bitmap == null) {
            return null;
        }
        return new CellSize(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * True only for finite, positive ratios. NaN from 0/0 and infinity from x/0 are rejected.
     */
    private boolean isValidRatio(float ratio) {
        return !Float.isNaN(ratio) && !Float.isInfinite(ratio) && ratio > 0f;
    }


    /**
     * Plain width and height pair, used both for pixel sizes and for normalized crop fractions.
     */
    private static final class CellSize {
        final float width;
        final float height;

        CellSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
