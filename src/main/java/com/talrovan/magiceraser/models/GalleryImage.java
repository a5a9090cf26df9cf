package com.talrovan.magiceraser.models;

import android.net.Uri;

/** A photo picked from the gallery; a resized copy keeps the rest and takes the new Uri. */
public class GalleryImage {
    private final Uri uri;

    public GalleryImage(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public GalleryImage withUri(Uri uri) {
        return new GalleryImage(uri);
    }
}
