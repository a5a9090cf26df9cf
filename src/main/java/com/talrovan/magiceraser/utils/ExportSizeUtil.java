package com.talrovan.magiceraser.utils;

import android.app.ActivityManager;
import android.content.Context;

/** The longest side a photo is worked on and exported at: pro users get the larger one. */
public final class ExportSizeUtil {
    private static final int MAX_SIDE_PRO = 3840;
    private static final int MAX_SIDE_FREE = 1920;

    private ExportSizeUtil() {
    }

    public static int getExportSize(boolean isPro) {
        return isPro ? MAX_SIDE_PRO : MAX_SIDE_FREE;
    }

    public static int getMaxSide(boolean isPro) {
        return getExportSize(isPro);
    }

    public static int getMaxSize(boolean isPro) {
        return getExportSize(isPro);
    }

    public static int getMaxImageDimension(Context context) {
        return getExportSize(ProStatus.isPro());
    }

    /** Bytes one decoded ARGB_8888 bitmap may take: a quarter of the app's heap. */
    public static long getDecodeLimit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to 64 MB without the service, giving a 16 MiB limit.
        int memoryClassMb = am != null ? am.getMemoryClass() : 64;
        // For example, a memory class of 256 gives 67,108,864 bytes, exactly one 4096 x 4096
        // ARGB_8888 bitmap.
        return memoryClassMb * 1024L * 1024L / 4;
    }
}
