package com.talrovan.magiceraser.models;

import android.graphics.Bitmap;

/** One expand result: the image the server generated and that image composed over the original. */
public class ImagePair {
    private final Bitmap generated;
    private final Bitmap composed;

    /**
     * Both bitmaps are kept by reference: the server's image alone and the one laid over the
     * original.
     */
    public ImagePair(Bitmap generated, Bitmap composed) {
        this.generated = generated;
        this.composed = composed;
    }

    public Bitmap getGenerated() {
        return generated;
    }

    public Bitmap getComposed() {
        return composed;
    }
}
