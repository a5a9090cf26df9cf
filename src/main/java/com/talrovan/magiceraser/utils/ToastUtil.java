package com.talrovan.magiceraser.utils;

import android.widget.Toast;

/** Short messages shown over any screen, from the application context. */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(int resId) {
        // The application context lets this run without an activity. showToast gives the same
        // short toast, and error toasts stay longer.
        Toast.makeText(AppContext.get(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showErrorToast(int resId) {
        Toast.makeText(AppContext.get(), resId, Toast.LENGTH_LONG).show();
    }
}
