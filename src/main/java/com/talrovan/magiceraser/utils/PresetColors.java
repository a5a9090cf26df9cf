/*
 * Hands out one shared, unmodifiable list of twenty fully opaque ARGB colours. getColors returns
 * that same instance each time, and any attempt to change it throws.
 */
package com.talrovan.magiceraser.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The palette's preset colours. */
public final class PresetColors {
    private static final List<Integer> COLORS = Collections.unmodifiableList(Arrays.asList(
            0xFF000000, 0xFFFFFFFF, 0xFF9E9E9E, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A,
            0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548));

    private PresetColors() {
    }

    public static List<Integer> getColors() {
        return COLORS;
    }
}
