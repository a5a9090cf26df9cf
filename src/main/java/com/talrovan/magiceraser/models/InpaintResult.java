package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** The result of an inpaint: the server's id for the new image and the image itself. */
public class InpaintResult {
    private final String requestId;
    private final Bitmap result;

    public InpaintResult(String requestId, Bitmap result) {
        this.requestId = requestId;
        this.result = result;
    }

    /**
     * Returns the server's id for the new image.
     */
    public String getImageId() {
        return requestId;
    }

    public Bitmap getBitmap() {
        return result;
    }
}
