package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** The mask of the objects found at the tapped points, at the size of the photo on the canvas. */
public class SegmentResult {
    private final Bitmap mask;

    /**
     * The mask is kept by reference, not copied.
     */
    public SegmentResult(Bitmap mask) {
        this.mask = mask;
    }

    public Bitmap getMask() {
        return mask;
    }
}
