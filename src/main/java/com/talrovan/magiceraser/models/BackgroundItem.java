package com.talrovan.magiceraser.models;

import android.net.Uri;

/** One background image of the background templates catalogue. */
public class BackgroundItem {
    private final String thumbUrl;
    private final String imageUrl;

    public BackgroundItem(String thumbUrl, String imageUrl) {
        this.thumbUrl = thumbUrl;
        this.imageUrl = imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getUrl() {
        return imageUrl;
    }

    /** The catalogue gives no name: the image's file name stands for it (e.g. "bg_sunset"). */
    public String getName() {
        String file = Uri.parse(imageUrl).getLastPathSegment();
        // A URL with no path segment gives the whole URL as the name.
        if (file == null) return imageUrl;
        int dot = file.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole. "a.b.jpg" gives "a.b".
        return dot > 0 ? file.substring(0, dot) : file;
    }
}
