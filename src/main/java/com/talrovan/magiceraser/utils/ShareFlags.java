package com.talrovan.magiceraser.utils;

/** Set when the app was opened by another app's share intent. */
public final class ShareFlags {
    /**
     * This flag is process-wide and is not reset here. It starts false again in a new process.
     */
    public static boolean fromShareIntent;

    private ShareFlags() {
    }
}
