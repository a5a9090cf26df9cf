/*
 * Width-to-height ratios for the collage canvas, with named presets and a list of them in a fixed
 * order. Instances are immutable.
 */
package app.layout;

import java.util.Arrays;
import java.util.List;

/**
 * Canvas aspect ratio presets used by collage projects.
 */
public class AspectRatio {
    public final int width;
    public final int height;

    public static final AspectRatio SQUARE = new AspectRatio(1, 1);
    public static final AspectRatio PORTRAIT_4_5 = new AspectRatio(4, 5);
    public static final AspectRatio LANDSCAPE_5_4 = new AspectRatio(5, 4);
    public static final AspectRatio PORTRAIT_3_4 = new AspectRatio(3, 4);
    public static final AspectRatio LANDSCAPE_4_3 = new AspectRatio(4, 3);
    public static final AspectRatio PORTRAIT_2_3 = new AspectRatio(2, 3);
    public static final AspectRatio LANDSCAPE_3_2 = new AspectRatio(3, 2);
    public static final AspectRatio PORTRAIT_9_16 = new AspectRatio(9, 16);
    public static final AspectRatio LANDSCAPE_16_9 = new AspectRatio(16, 9);

    public AspectRatio(int width, int height) {
        // Both sides are at least 1, so zero or negative input becomes 1 and toFloat never divides
        // by zero.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public static List<AspectRatio> allRatios() {
        // Arrays.asList returns a fixed-size list: entries can be replaced, but adding or removing
        // throws.
        return Arrays.asList(
            SQUARE,
            PORTRAIT_4_5,
            LANDSCAPE_5_4,
            PORTRAIT_3_4,
            LANDSCAPE_4_3,
            PORTRAIT_2_3,
            LANDSCAPE_3_2,
            PORTRAIT_9_16,
            LANDSCAPE_16_9
        );
    }

    public float toFloat() {
        // Example: 16:9 gives about 1.778, and 9:16 gives 0.5625.
        return width / (float) height;
    }
}
