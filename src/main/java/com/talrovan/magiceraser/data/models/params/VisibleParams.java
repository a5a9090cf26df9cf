/*
 * Holds how one layer is placed and drawn as public fields: position, size, scale, rotation,
 * flips, alpha, border, outline, glow and blur settings. Copies are field-wise, and equality and
 * hash are handled by the Values helpers.
 */
package com.talrovan.magiceraser.data.models.params;

import com.talrovan.magiceraser.data.models.Values;

/** Placement and look of one layer: centre, size in px, scale, rotation (degrees), flips, alpha, border, outline, blur. */
public class VisibleParams implements Cloneable {
    public float x;
    public float y;
    public int width;
    public int height;
    /**
     * A scale of 1 on both axes draws the layer at its width and height unchanged.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float rotation;
    public boolean hFlip;
    public boolean vFlip;
    /**
     * 1 means fully opaque.
     */
    public float alpha = 1f;

    public float cornerRadius;
    public boolean borderEnabled;
    public float borderSize;
    /**
     * The border and outline colours both default to opaque white in ARGB form.
     */
    public int borderColor = 0xFFFFFFFF;

    public int outlineColor = 0xFFFFFFFF;
    public int outlineThickness;
    public int outlineType;
    public int outlineBlur;
    public int outlineSmooth;
    public int outlineDistance;
    public int glowSize;

    /**
     * The blur kind is a string, and "gaussian" is the default.
     */
    public String blurType = "gaussian";
    public float blurRadius;
    public float blurAmount;
    public float blurPixelSize;
    public float blurAngle;
    /**
     * The blur centre starts at 0.5 on both axes, the midpoint of a 0-1 range.
     */
    public float blurCenterX = 0.5f;
    public float blurCenterY = 0.5f;

    @Override
    public VisibleParams clone() {
        try {
            // A shallow copy is enough because every field is a primitive or an immutable String.
            return (VisibleParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VisibleParams && Values.fieldsEqual(VisibleParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(VisibleParams.class, this);
    }
}
