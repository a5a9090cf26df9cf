/*
 * Holds 24 floats of hue, saturation and lightness adjustments, all starting at 0.5. Clones get
 * their own array, and equality and hash are handled by the Values helpers.
 */
package com.talrovan.magiceraser.effects.hsl;

import com.talrovan.magiceraser.data.models.Values;

import java.util.Arrays;

/** Per-colour-band hue/saturation/lightness values, 0..1 with 0.5 neutral (8 bands x 3). */
public class HslParams implements Cloneable {
    public float[] values = new float[24];

    public HslParams() {
        // Every entry starts at 0.5, the value the class comment gives as neutral.
        Arrays.fill(values, 0.5f);
    }

    @Override
    public HslParams clone() {
        try {
            HslParams copy = (HslParams) super.clone();
            // The array is copied, so changing a value in the clone leaves the original untouched.
            copy.values = values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HslParams && Values.fieldsEqual(HslParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(HslParams.class, this);
    }
}
