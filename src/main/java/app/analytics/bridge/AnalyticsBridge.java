/*
 * Lets callers register breadcrumb handlers and log analytics events before the analytics
 * connector exists, then switches both over once it arrives. Until then, handlers wait in a
 * pending list and events go to the initial logger. When the Deferred delivers the connector, a
 * message listener is registered, the queued handlers are replayed into a new receiver, and the
 * two volatile fields are swapped under the object lock. The objects returned by getListener and
 * getEventSink read those fields on every call, so callers who keep them follow the switch without
 * fetching them again.
 */
package app.analytics.bridge;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import com.google.firebase.crashlytics.internal.Logger;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BlockingAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BreadcrumbAnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.analytics.CrashlyticsOriginAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.UnavailableAnalyticsEventLogger;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource;

/**
 * Registers an AnalyticsMessageListener ("clx" origin, falling back to "crash") with
 * the AnalyticsConnector once the provider becomes available, then routes listeners
 * and events through it. Events are sent via a BlockingAnalyticsEventLogger with a 500 ms timeout.
 */
public class AnalyticsBridge {

    /**
     * Read without locking by forwardEvent; it is volatile so that the swap in
     * onAnalyticsAvailable is seen by other threads.
     */
    private volatile AnalyticsEventLogger eventSink;
    /**
     * Starts as the initial source and is replaced by the receiver fed by the message listener;
     * addListener checks its type under the lock to decide whether to queue a handler.
     */
    private volatile BreadcrumbSource listener;
    /** Listeners registered before the analytics connector became available. */
    private final List pendingListeners;

    private final Deferred analytics;

    public AnalyticsBridge(Deferred analytics) {
        this(analytics, new DisabledBreadcrumbSource(), new UnavailableAnalyticsEventLogger());
    }

    public AnalyticsBridge(Deferred analytics,
                           BreadcrumbSource initialListener,
                           AnalyticsEventLogger initialSink) {
        this.analytics = analytics;
        this.listener = initialListener;
        this.pendingListeners = new ArrayList();
        this.eventSink = initialSink;
        // Registration is started last, after every field is set, because the callback may run at
        // once if the connector is already present.
        registerWithAnalytics();
    }

    private void registerWithAnalytics() {
        analytics.whenAvailable(this::onAnalyticsAvailable);
    }

    private void forwardEvent(String eventName, Bundle params) {
        // Uses whichever sink is current when the call is made: the initial logger before the
        // connector arrives and the 500 ms blocking logger after.
        eventSink.logEvent(eventName, params);
    }

    private void addListener(BreadcrumbHandler toAdd) {
        synchronized (this) {
            // While the disabled source is still installed, the handler is also queued so it can
            // be replayed into the real receiver once the connector arrives.
            if (listener instanceof DisabledBreadcrumbSource) {
                pendingListeners.add(toAdd);
            }
            // Runs in both cases, so a handler added after the switch goes straight to the live
            // receiver.
            listener.registerBreadcrumbHandler(toAdd);
        }
    }

    private void onAnalyticsAvailable(Provider provider) {
        Logger.getLogger().d("AnalyticsConnector now available.");
        AnalyticsConnector connector = (AnalyticsConnector) provider.get();
        CrashlyticsOriginAnalyticsEventLogger adapter = new CrashlyticsOriginAnalyticsEventLogger(connector);
        AnalyticsMessageListener messageListener = new AnalyticsMessageListener();
        // A null handle means neither origin could be registered. In that case nothing is swapped,
        // the initial source and sink stay in use, and new handlers keep queuing.
        if (registerCrashlyticsListener(connector, messageListener) != null) {
            Logger.getLogger().d("Registered Firebase Analytics listener.");
            BreadcrumbAnalyticsEventReceiver other = new BreadcrumbAnalyticsEventReceiver();
            BlockingAnalyticsEventLogger sink = new BlockingAnalyticsEventLogger(adapter, 500, TimeUnit.MILLISECONDS);
            // The replay and the swap share the lock with addListener. A handler added at the same
            // time either lands in the pending list before the replay or registers directly with
            // the new receiver, so no handler is missed.
            synchronized (this) {
                for (BreadcrumbHandler pending : (List<BreadcrumbHandler>) pendingListeners) {
                    other.registerBreadcrumbHandler(pending);
                }
                // The targets are set only after registration, so messages that arrive in between
                // meet null targets and the listener drops them.
                messageListener.setOtherTarget(other);
                messageListener.setCrashlyticsTarget(sink);
                listener = other;
                eventSink = sink;
            }
        } else {
            Logger.getLogger().w("Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }

    /**
     * Tries the "clx" origin first and falls back to "crash". It returns null only when both
     * registrations return null.
     */
    private static AnalyticsConnector.AnalyticsConnectorHandle registerCrashlyticsListener(
            AnalyticsConnector connector, AnalyticsMessageListener messageListener) {
        AnalyticsConnector.AnalyticsConnectorHandle reg =
                connector.registerAnalyticsConnectorListener("clx", messageListener);
        if (reg == null) {
            Logger.getLogger().d("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            reg = connector.registerAnalyticsConnectorListener("crash", messageListener);
            if (reg != null) {
                Logger.getLogger().w("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return reg;
    }

    /**
     * Each call returns a new method reference that delegates to addListener, so it never holds a
     * stale listener.
     */
    public BreadcrumbSource getListener() {
        return this::addListener;
    }

    /**
     * Like getListener, the returned reference reads the current sink each time it logs.
     */
    public AnalyticsEventLogger getEventSink() {
        return this::forwardEvent;
    }
}
