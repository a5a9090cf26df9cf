package com.talrovan.magiceraser.utils;

/** Angle helpers in degrees. */
public final class AngleUtils {
    private AngleUtils() {
    }

    /** Wraps an angle into [0, 360). */
    public static float normalize(float degrees) {
        float a = degrees % 360f;
        // Java's % keeps the dividend's sign: -90 % 360 is -90, which is wrapped to 270.
        return a < 0f ? a + 360f : a;
    }
}
