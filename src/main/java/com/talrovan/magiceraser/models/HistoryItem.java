package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** One undo step of the old remove screen: the photo and the mask on it. */
public class HistoryItem {
    public final Bitmap image;
    public final Bitmap mask;

    /**
     * Both bitmaps are kept by reference, not copied.
     */
    public HistoryItem(Bitmap image, Bitmap mask) {
        this.image = image;
        this.mask = mask;
    }
}
