package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * Stand-in for Firebase's AnalyticsConnector (firebase-analytics-connector, not served by the registry):
 * logs events under an origin and lets one listener per origin hear the events Analytics logs.
 */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle params);

    /** The handle of a registered listener, or null when that origin already has one. */
    AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener listener);

    interface AnalyticsConnectorListener {
        void onMessage(int id, Bundle extras);
    }

    interface AnalyticsConnectorHandle {
    }
}
