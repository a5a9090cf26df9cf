package com.talrovan.magiceraser.utils;

/**
 * Stand-in for the billing service's answer to "is this user pro?". No billing service runs here, so it
 * answers unpaid; only a test's own call to {@link #setProForTest} changes that.
 */
public final class ProStatus {
    private static boolean pro;

    private ProStatus() {
    }

    public static boolean isPro() {
        return pro;
    }

    /** For tests only. */
    public static void setProForTest(boolean isPro) {
        pro = isPro;
    }
}
