/*
 * Holds the outline settings for brush strokes as plain public fields, with a field-wise copy and
 * with equality and hash both handled by the Values helpers.
 */
package com.talrovan.magiceraser.data.models.params;

import com.talrovan.magiceraser.data.models.Values;

/** Outline drawn around brush strokes. */
public class OutlineParams implements Cloneable {
    public boolean enabled;
    public float size;
    public float blur;
    public float smooth;
    /**
     * The default is opaque white in ARGB form.
     */
    public int color = 0xFFFFFFFF;
    public int type;

    @Override
    public OutlineParams clone() {
        try {
            // A shallow copy is enough because every field is a primitive.
            return (OutlineParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OutlineParams && Values.fieldsEqual(OutlineParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(OutlineParams.class, this);
    }
}
