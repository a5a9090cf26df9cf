package com.talrovan.magiceraser.utils;

import android.app.ActivityManager;
import android.content.Context;

/** Size limits for images the app loads: the pixel side by plan, the decoded bytes by the app's memory class. */
public final class ExportSizeUtil {
    private ExportSizeUtil() {
    }

    /** Largest decoded bitmap, in bytes: a quarter of the app's heap. */
    public static long getDecodeLimit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryMb = am != null ? am.getMemoryClass() : 64;
        return memoryMb * 1024L * 1024L / 4;
    }

    /** Longest side of an image the app works on: 3840 px for pro users, 1920 px otherwise. */
    public static int getMaxImageDimension(Context context) {
        return ProStatus.isPro() ? 3840 : 1920;
    }
}
