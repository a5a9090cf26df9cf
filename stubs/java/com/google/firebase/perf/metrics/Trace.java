package com.google.firebase.perf.metrics;

import android.util.Log;

/** Stand-in for a Firebase Performance trace: logs its name and duration instead of uploading them. */
public class Trace {
    private final String name;
    private long startNanos;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        // Unlike Firebase, this logs a duration even when start was never called.
        Log.d("Trace", name + " " + (System.nanoTime() - startNanos) / 1000 + " us");
    }
}
