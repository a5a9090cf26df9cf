/*
 * Wraps one generated bitmap, stored as given.
 */
package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** A generated image. */
public class ImageResult {
    private final Bitmap bitmap;

    public ImageResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
