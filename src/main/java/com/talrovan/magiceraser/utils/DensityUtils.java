package com.talrovan.magiceraser.utils;

import android.content.res.Resources;

/** dp to pixel conversion with the display's density. */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(float dp) {
        // For example, 16 dp at density 2.625 rounds to 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
