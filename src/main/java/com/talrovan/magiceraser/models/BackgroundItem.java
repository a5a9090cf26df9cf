package com.talrovan.magiceraser.models;

/** One background image of the background templates catalogue. */
public class BackgroundItem {
    private final String thumbUrl;
    private final String imageUrl;

    public BackgroundItem(String thumbUrl, String imageUrl) {
        this.thumbUrl = thumbUrl;
        this.imageUrl = imageUrl;
    }

}
