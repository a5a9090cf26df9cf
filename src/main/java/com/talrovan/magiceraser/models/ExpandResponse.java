/*
 * Wraps the list of image pairs an expand request returned, stored as given.
 */
package com.talrovan.magiceraser.models;

import java.util.List;

/** The images an expand request gave. */
public class ExpandResponse {
    private final List<ImagePair> images;

    public ExpandResponse(List<ImagePair> images) {
        this.images = images;
    }

    public List<ImagePair> getImages() {
        return images;
    }
}
