package com.google.firebase.crashlytics.internal;

import android.util.Log;

/** Stand-in for Crashlytics' internal Logger (not served by the registry): writes to the Android log. */
public class Logger {
    private static final Logger DEFAULT = new Logger();
    private static final String TAG = "FirebaseCrashlytics";

    public static Logger getLogger() {
        return DEFAULT;
    }

    /**
     * This always writes; Crashlytics' own Logger skips verbose and debug unless they are enabled.
     */
    public void v(String text) {
        Log.v(TAG, text);
    }

    public void d(String text) {
        Log.d(TAG, text);
    }

    public void w(String text) {
        Log.w(TAG, text);
    }
}
