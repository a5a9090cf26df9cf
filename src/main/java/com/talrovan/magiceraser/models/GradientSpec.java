/*
 * Immutable-looking value object for a text gradient, with equals and hashCode over the angle and
 * the contents of both arrays.
 */
package com.talrovan.magiceraser.models;

import java.util.Arrays;

/** A text gradient (colours, angle, stop positions), compared by value; null arrays count as empty. */
public class GradientSpec {
    private final int[] colors;
    private final float angle;
    private final float[] positions;

    public GradientSpec(int[] colors, float angle, float[] positions) {
        // Null becomes an empty array, so equals and hashCode never see null; arrays that are
        // passed in are kept without copying.
        this.colors = colors == null ? new int[0] : colors;
        this.angle = angle;
        this.positions = positions == null ? new float[0] : positions;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GradientSpec)) return false;
        GradientSpec g = (GradientSpec) o;
        // Float.compare treats NaN as equal to NaN, but 0.0 and -0.0 as different angles.
        return Float.compare(angle, g.angle) == 0 && Arrays.equals(colors, g.colors) && Arrays.equals(positions, g.positions);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares.
        return 31 * (31 * Arrays.hashCode(colors) + Float.hashCode(angle)) + Arrays.hashCode(positions);
    }
}
