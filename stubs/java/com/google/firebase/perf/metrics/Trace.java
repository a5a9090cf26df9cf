package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/** Stand-in for Firebase Performance's Trace (not served by the registry): the duration goes to the log. */
public class Trace {
    private final String name;
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerf", name + " " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
