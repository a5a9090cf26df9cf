package app.analytics.bridge;

import deferred.DeferredProvider;
import deferred.DeferredValue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import connector.AnalyticsConnector;

import logging.FirebaseLogger;

import events.ConnectorAdapter;
import events.DefaultEventSink;
import events.EventForwarder;
import events.EventSink;
import events.TimedEventSink;

import listeners.AnalyticsListener;
import listeners.ListenerDispatcher;
import listeners.NoOpDispatcher;

/**
 * Registers an AnalyticsMessageListener ("clx" origin, falling back to "crash") with
 * the AnalyticsConnector once the provider becomes available, then routes listeners
 * and events through it. Events are sent via a TimedEventSink with a 500 ms timeout.
 */
public class AnalyticsBridge {

    private volatile EventSink eventSink;
    private volatile ListenerDispatcher listener;
    /** Listeners registered before the analytics connector became available. */
    private final List pendingListeners;

    private final DeferredProvider analytics;

    public AnalyticsBridge(DeferredProvider analytics) {
        this(analytics, new NoOpDispatcher(), new DefaultEventSink());
    }

    public AnalyticsBridge(DeferredProvider analytics,
                           ListenerDispatcher initialListener,
                           EventSink initialSink) {
        this.analytics = analytics;
        this.listener = initialListener;
        this.pendingListeners = new ArrayList();
        this.eventSink = initialSink;
        registerWithAnalytics();
    }

    private void registerWithAnalytics() {
        analytics.whenAvailable(this::onAnalyticsAvailable);
    }

    private void forwardEvent(String eventName, Bundle params) {
        eventSink.logEvent(eventName, params);
    }

    private void addListener(AnalyticsListener toAdd) {
        synchronized (this) {
            if (listener instanceof NoOpDispatcher) {
                pendingListeners.add(toAdd);
            }
            listener.register(toAdd);
        }
    }

    private void onAnalyticsAvailable(DeferredValue provider) {
        FirebaseLogger.getLogger().debug("AnalyticsConnector now available.");
        AnalyticsConnector connector = (AnalyticsConnector) provider.get();
        ConnectorAdapter adapter = new ConnectorAdapter(connector);
        AnalyticsMessageListener messageListener = new AnalyticsMessageListener();
        if (registerCrashlyticsListener(connector, messageListener) != null) {
            FirebaseLogger.getLogger().debug("Registered Firebase Analytics listener.");
            EventForwarder other = new EventForwarder();
            EventSink sink = new TimedEventSink(adapter, 500, TimeUnit.MILLISECONDS);
            synchronized (this) {
                for (AnalyticsListener pending : (List<AnalyticsListener>) pendingListeners) {
                    other.register(pending);
                }
                messageListener.setOtherTarget(other);
                messageListener.setCrashlyticsTarget(sink);
                listener = other;
                eventSink = sink;
            }
        } else {
            FirebaseLogger.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }

    private static AnalyticsConnector.ListenerRegistration registerCrashlyticsListener(
            AnalyticsConnector connector, AnalyticsMessageListener messageListener) {
        AnalyticsConnector.ListenerRegistration reg =
                connector.registerListener("clx", messageListener);
        if (reg == null) {
            FirebaseLogger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            reg = connector.registerListener("crash", messageListener);
            if (reg != null) {
                FirebaseLogger.getLogger().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return reg;
    }

    public ListenerDispatcher getListener() {
        return this::addListener;
    }

    public EventSink getEventSink() {
        return this::forwardEvent;
    }
}
