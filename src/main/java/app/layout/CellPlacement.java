/*
 * Immutable result pairing a cell's index with its pixel bounds on the canvas and the crop chosen
 * for its photo, as produced by CollageLayouter.computeCells.
 */
package app.layout;

import android.graphics.RectF;

import com.talrovan.magiceraser.models.CropParams;

/**
 * Placement result for one cell after applying a layout.
 */
public class CellPlacement {
    private final int index;
    private final RectF bounds;
    private final CropParams crop;

    public CellPlacement(int index, RectF bounds, CropParams crop) {
        this.index = index;
        this.bounds = bounds;
        this.crop = crop;
    }

    public CropParams getCrop() {
        return crop;
    }

    public RectF getBounds() {
        return bounds;
    }
}
