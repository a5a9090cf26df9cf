/*
 * Wraps a Bitmap already in memory as an image source. Equality is by bitmap identity, and the
 * hash is derived from the same reference.
 */
package com.talrovan.magiceraser.data.models.sources.image;

import android.graphics.Bitmap;

import java.util.Objects;

/** An image held in memory (not written to JSON). */
public class BitmapSource extends ImageSource {
    private transient Bitmap bitmap;

    public BitmapSource() {}

    public BitmapSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        // Compares references, not pixels: two sources wrapping different Bitmap objects with
        // equal content are unequal. Two sources with null bitmaps are equal.
        return o instanceof BitmapSource && ((BitmapSource) o).bitmap == bitmap;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bitmap);
    }
}
