/*
 * Holds drop-shadow settings: an enabled flag, a 3D switch, colour, opacity, blur, offsets and 3D
 * shape values. Copies are field-wise, and equality and hash are handled by the Values helpers.
 */
package com.talrovan.magiceraser.data.models.params;

import com.talrovan.magiceraser.data.models.Values;

/** Drop shadow: flat (offset in percent of size, blur) or 3D (shape angle, length, gradient). Opacity is 0-100. */
public class ShadowParams implements Cloneable {
    public boolean enabled;
    public boolean is3DShadow;
    /**
     * The default is opaque black in ARGB form.
     */
    public int color = 0xFF000000;
    /**
     * Opacity starts at half of its 0-100 range, and blur starts at 10.
     */
    public float opacity = 50f;
    public float blur = 10f;
    public float offset;
    public float angle;
    public float xOffset;
    public float yOffset;
    public float shapeAngle;
    public float shapeLength;
    public float shapeGradient;

    @Override
    public ShadowParams clone() {
        try {
            // A shallow copy is enough because every field is a primitive.
            return (ShadowParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShadowParams && Values.fieldsEqual(ShadowParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(ShadowParams.class, this);
    }
}
