package com.talrovan.magiceraser.models;

import android.net.Uri;

/** A gallery album (a MediaStore bucket); id -1 stands for all photos. */
public class Album {
    /**
     * -1 stands for the all-photos entry rather than a real bucket.
     */
    private final long id;
    private final String name;
    private final Uri cover;
    private final int count;

    public Album(long id, String name, Uri cover, int count) {
        this.id = id;
        this.name = name;
        this.cover = cover;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
