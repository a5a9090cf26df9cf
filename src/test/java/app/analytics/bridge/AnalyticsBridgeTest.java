/*
 * Tests that AnalyticsBridge waits for a deferred AnalyticsConnector, registers its listener under
 * the "crash" origin, and turns other origins' events into breadcrumbs. Each breadcrumb is the
 * prefix "$A$:" followed by JSON holding the event name and its parameters. The test also checks
 * that the bridge's event sink logs under "clx" and returns once its "_ae" event is echoed back. A
 * fake connector echoes every logged event to its listeners at once, so the whole flow runs on the
 * test thread.
 */
package app.analytics.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inject.Deferred;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {

    /** Analytics as the bridge meets it: one listener per origin, each logged event echoed to the listeners. */
    private static final class FakeConnector implements AnalyticsConnector {
        /**
         * Keyed by origin, so a second registration for one origin replaces the first; logged
         * keeps origin:name in call order for the final check.
         */
        final Map<String, AnalyticsConnectorListener> listeners = new HashMap<>();
        final List<String> logged = new ArrayList<>();

        @Override
        public void logEvent(String origin, String name, Bundle params) {
            logged.add(origin + ":" + name);
            Bundle extras = new Bundle();
            extras.putString("name", name);
            // The listener gets the event name plus a copy of the params with the origin added
            // under "_o"; this origin is what lets crash-origin events be kept out of the
            // breadcrumbs.
            Bundle withOrigin = new Bundle(params);
            withOrigin.putString("_o", origin);
            extras.putBundle("params", withOrigin);
            for (AnalyticsConnectorListener l : listeners.values()) l.onMessage(1, extras);
        }

        @Override
        public AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener listener) {
            if (!"crash".equals(origin)) return null; // an older Analytics that knows only the legacy origin
            listeners.put(origin, listener);
            return new AnalyticsConnectorHandle() { };
        }
    }

    @Test
    public void forwardsBreadcrumbsAndCrashEventsOnceAnalyticsArrives() throws Exception {
        Deferred.DeferredHandler<AnalyticsConnector>[] pending = new Deferred.DeferredHandler[1];
        // The Deferred only stores the handler it is given, so Analytics becomes available exactly
        // when the test calls that handler.
        Deferred<AnalyticsConnector> deferred = handler -> pending[0] = handler;
        AnalyticsBridge bridge = new AnalyticsBridge(deferred);

        List<String> breadcrumbs = new ArrayList<>();
        bridge.getListener().registerBreadcrumbHandler(breadcrumbs::add);
        bridge.getEventSink().logEvent("_ae", new Bundle()); // dropped: no Analytics yet
        assertNotNull(pending[0]);

        FakeConnector connector = new FakeConnector();
        // Handing over the connector makes the bridge register its listener, and the fake accepts
        // the "crash" origin only.
        pending[0].handle(() -> connector);
        assertTrue(connector.listeners.containsKey("crash"));

        Bundle params = new Bundle();
        params.putString("item", "eraser");
        connector.logEvent("app", "select_content", params);
        assertEquals(1, breadcrumbs.size());
        assertTrue(breadcrumbs.get(0).startsWith("$A$:"));
        // substring(4) drops the four-character "$A$:" prefix, leaving the JSON object.
        JSONObject crumb = new JSONObject(breadcrumbs.get(0).substring(4));
        assertEquals("select_content", crumb.getString("name"));
        assertEquals("eraser", crumb.getJSONObject("parameters").getString("item"));

        long start = System.nanoTime();
        bridge.getEventSink().logEvent("_ae", new Bundle());
        assertTrue((System.nanoTime() - start) / 1_000_000 < 400); // the echoed "_ae" released the wait
        // Only the two calls made after the connector arrived appear, so the "_ae" sent before
        // Analytics existed was dropped rather than queued and replayed.
        assertEquals("[app:select_content, clx:_ae]", connector.logged.toString());
        assertEquals(1, breadcrumbs.size()); // crash-origin events are not breadcrumbs
    }
}
