package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

/** Stand-in for Crashlytics' AnalyticsEventLogger (not served by the registry): logs an event to Analytics. */
public interface AnalyticsEventLogger {
    void logEvent(String name, Bundle params);
}
