package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** What the cutout service answers: the foreground mask and the id the server keeps the image under. */
public class CutoutResult {
    private final Bitmap mask;
    private final String imageId;

    /**
     * Both values are stored as given, and the bitmap is shared with the caller.
     */
    public CutoutResult(Bitmap mask, String imageId) {
        this.mask = mask;
        this.imageId = imageId;
    }

    public Bitmap getMask() {
        return mask;
    }

    public String getImageId() {
        return imageId;
    }
}
