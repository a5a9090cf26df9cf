/*
 * Root of the image-source hierarchy serialized by Jackson. A "kind" property selects the
 * subclass, and each subclass supplies the bitmap to draw.
 */
package com.talrovan.magiceraser.data.models.sources.image;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Where an image layer's pixels come from. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
        // "bitmap" and "network" are the values stored in "kind". Changing them breaks reading
        // existing JSON.
        @JsonSubTypes.Type(value = BitmapSource.class, name = "bitmap"),
        @JsonSubTypes.Type(value = NetworkImageSource.class, name = "network")
})
public abstract class ImageSource {
    public abstract Bitmap getBitmap();
}
