/*
 * Creates a Firebase Performance trace under the given name and starts it; the caller must stop
 * the returned trace.
 */
package perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/** Starts a named Firebase Performance trace. */
public final class PerfTracer {
    private PerfTracer() {
    }

    public static Trace start(String name) {
        Trace trace = FirebasePerformance.getInstance().newTrace(name);
        trace.start();
        return trace;
    }
}
