/*
 * Receives analytics connector messages, takes the event name and params bundle out of each one,
 * and hands the event to one of two receivers chosen by the "_o" origin param. Messages that have
 * no bundle or no name are dropped before routing.
 */
package app.analytics.bridge;

import android.os.Bundle;

import java.util.Locale;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import com.google.firebase.crashlytics.internal.Logger;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

/**
 * Handles messages from Analytics:
 *   - Messages with origin {@code "clx"} go to the Crashlytics EventReceiver.
 *   - All other messages go to the "other" EventReceiver (may be {@code null}).
 */
class AnalyticsMessageListener implements AnalyticsConnector.AnalyticsConnectorListener {

    private AnalyticsEventReceiver crashlyticsTarget;
    private AnalyticsEventReceiver otherTarget;

    @Override
    public void onMessage(int messagePriority, Bundle bundle) {
        Logger.getLogger().v(String.format(Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s", messagePriority, bundle));
        if (bundle == null) {
            return;
        }
        String name = bundle.getString("name");
        if (name == null) {
            return;
        }
        // A missing params bundle becomes an empty one. Routing then sees a null origin, and the
        // event goes to the other target.
        Bundle params = bundle.getBundle("params");
        if (params == null) {
            params = new Bundle();
        }
        routeEvent(name, params);
    }

    private void routeEvent(String name, Bundle params) {
        // For example, "_o" = "clx" selects crashlyticsTarget, while "crash", any other value, or
        // an absent key selects otherTarget.
        String origin = params.getString("_o");
        AnalyticsEventReceiver target = "clx".equals(origin)
                ? crashlyticsTarget
                : otherTarget;
        dispatchTo(target, name, params);
    }

    private static void dispatchTo(AnalyticsEventReceiver receiver, String name, Bundle params) {
        // Both targets are null until their setters run, so an event routed before setup is
        // discarded without any log.
        if (receiver == null) {
            return;
        }
        receiver.onEvent(name, params);
    }

    /**
     * AnalyticsBridge calls both setters once the connector arrives.
     */
    public void setOtherTarget(AnalyticsEventReceiver listener) {
        this.otherTarget = listener;
    }

    public void setCrashlyticsTarget(AnalyticsEventReceiver handler) {
        this.crashlyticsTarget = handler;
    }
}
