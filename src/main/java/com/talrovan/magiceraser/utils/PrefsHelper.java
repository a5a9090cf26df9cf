/*
 * Looks up one boolean in the private "app_pref" preferences and returns defValue when the key is
 * absent.
 */
package com.talrovan.magiceraser.utils;

import android.content.Context;

/** Reads flags from the app's preferences file. */
public final class PrefsHelper {
    private PrefsHelper() {
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
