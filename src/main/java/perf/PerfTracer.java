package perf;

import com.google.firebase.perf.metrics.Trace;

/** Starts a named performance trace; the caller stops it. */
public final class PerfTracer {
    private PerfTracer() {
    }

    public static Trace start(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
