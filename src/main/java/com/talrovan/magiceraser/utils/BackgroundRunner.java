package com.talrovan.magiceraser.utils;

import android.os.Handler;
import android.os.Looper;

/** Hands work from the GL or a worker thread back to the main (view) thread. */
public final class BackgroundRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundRunner() {
    }

    /**
     * run and execute both post to the main looper and never run inline, even on the main thread.
     */
    public static void run(Runnable task) {
        MAIN.post(task);
    }

    public static void execute(Runnable task) {
        MAIN.post(task);
    }
}
