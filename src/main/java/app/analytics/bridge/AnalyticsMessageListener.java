package app.analytics.bridge;

import android.os.Bundle;

import java.util.Locale;

import connector.AnalyticsConnector;

import logging.FirebaseLogger;

import events.EventReceiver;

/**
 * Handles messages from Analytics:
 *   - Messages with origin {@code "clx"} go to the Crashlytics EventReceiver.
 *   - All other messages go to the "other" EventReceiver (may be {@code null}).
 */
class AnalyticsMessageListener implements AnalyticsConnector.ConnectorListener {

    private EventReceiver crashlyticsTarget;
    private EventReceiver otherTarget;

    @Override
    public void onMessage(int messagePriority, Bundle bundle) {
        FirebaseLogger.getLogger().verbose(String.format(Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s", messagePriority, bundle));
        if (bundle == null) {
            return;
        }
        String name = bundle.getString("name");
        if (name == null) {
            return;
        }
        Bundle params = bundle.getBundle("params");
        if (params == null) {
            params = new Bundle();
        }
        routeEvent(name, params);
    }

    private void routeEvent(String name, Bundle params) {
        String origin = params.getString("_o");
        EventReceiver target = "clx".equals(origin)
                ? crashlyticsTarget
                : otherTarget;
        dispatchTo(target, name, params);
    }

    private static void dispatchTo(EventReceiver receiver, String name, Bundle params) {
        if (receiver == null) {
            return;
        }
        receiver.onEvent(name, params);
    }

    public void setOtherTarget(EventReceiver listener) {
        this.otherTarget = listener;
    }

    public void setCrashlyticsTarget(EventReceiver handler) {
        this.crashlyticsTarget = handler;
    }
}
