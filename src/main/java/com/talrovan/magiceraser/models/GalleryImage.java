/*
 * Keeps the content Uri of one picked gallery image.
 */
package com.talrovan.magiceraser.models;

import android.net.Uri;

/** An image picked from the gallery. */
public class GalleryImage {
    private final Uri uri;

    public GalleryImage(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Returns a new instance, so the original object keeps its old Uri.
     */
    public GalleryImage withUri(Uri newUri) {
        return new GalleryImage(newUri);
    }
}
