/*
 * Keeps the Application passed to init in one static field. get, getInstance and getContext all
 * return that same value, and each returns null until init has run.
 */
package com.talrovan.magiceraser.utils;

import android.app.Application;

/** Static access to the application context, set once by MainApplication. */
public final class AppContext {
    private static Application application;

    private AppContext() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application get() {
        return application;
    }

    public static Application getInstance() {
        return application;
    }

    public static Application getContext() {
        return application;
    }
}
