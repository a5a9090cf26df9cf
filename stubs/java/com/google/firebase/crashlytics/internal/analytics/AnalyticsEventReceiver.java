package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

/** Stand-in for Crashlytics' AnalyticsEventReceiver (not served by the registry): hears an Analytics event. */
public interface AnalyticsEventReceiver {
    void onEvent(String name, Bundle params);
}
