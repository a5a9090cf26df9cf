package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Crashlytics' BreadcrumbAnalyticsEventReceiver (not served by the registry): turns each Analytics
 * event into a breadcrumb "$A$:{"name":..,"parameters":{..}}" for the registered handler.
 */
public class BreadcrumbAnalyticsEventReceiver implements AnalyticsEventReceiver, BreadcrumbSource {
    private volatile BreadcrumbHandler breadcrumbHandler;

    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        breadcrumbHandler = handler;
        Logger.getLogger().d("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle params) {
        BreadcrumbHandler handler = breadcrumbHandler;
        if (handler == null) {
            return;
        }
        try {
            JSONObject parameters = new JSONObject();
            for (String key : params.keySet()) {
                parameters.put(key, params.get(key));
            }
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("parameters", parameters);
            handler.handleBreadcrumb("$A$:" + event);
        } catch (JSONException e) {
            Logger.getLogger().w("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
