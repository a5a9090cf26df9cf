/*
 * Stores a normalized crop window as public fields, and a new instance covers the whole image with
 * no rotation. clamp pulls an edited window back inside the unit square. isIdentity reports an
 * untouched crop, and the annotation keeps Jackson from writing it as a property. Equality and
 * hashing go through Values by class.
 */
package com.talrovan.magiceraser.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.talrovan.magiceraser.data.models.Values;

/** Normalized crop window of an image (x, y, width, height in 0..1) and its rotation in radians. */
public class CropParams implements Cloneable {
    public float x;
    public float y;
    public float width = 1f;
    public float height = 1f;
    public float rotation;

    public CropParams() {}

    public CropParams(float x, float y, float width, float height) {
        this(x, y, width, height, 0f);
    }

    public CropParams(float x, float y, float width, float height, float rotation) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** Keeps the window inside the unit square, with a size of at least 0.01. */
    public void clamp() {
        // The size is clamped before the position, so the position bounds use the final size. For
        // example, width 1.5 with x 0.3 becomes width 1, and x is limited to 1-1=0.
        width = Math.max(0.01f, Math.min(1f, width));
        height = Math.max(0.01f, Math.min(1f, height));
        // The 0.01 minimum size keeps 1-width at most 0.99, so the upper bound never drops below
        // 0.
        x = Math.max(0f, Math.min(1f - width, x));
        y = Math.max(0f, Math.min(1f - height, y));
    }

    @JsonIgnore
    public boolean isIdentity() {
        // The comparison is exact, so a window like width 0.9999 does not count as identity.
        return x == 0f && y == 0f && width == 1f && height == 1f && rotation == 0f;
    }

    @Override
    public CropParams clone() {
        try {
            // Every field is a float, so the clone is independent of the original.
            return (CropParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CropParams && Values.fieldsEqual(CropParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(CropParams.class, this);
    }
}
