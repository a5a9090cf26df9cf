/*
 * Holds the app's single Volley RequestQueue. It also offers a helper that enqueues a BaseRequest
 * only after AuthManager reports the user authorized, stamping it with the session token current
 * at that moment.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import android.app.Activity;

import com.talrovan.magiceraser.utils.AppContext;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class NetworkQueueManager {
    private static NetworkQueueManager instance;
    private RequestQueue queue;

    private NetworkQueueManager() {
        // Installs a process-wide cookie store that accepts all cookies, so
        // HttpURLConnection-based traffic, including HurlStack's, keeps cookies between calls.
        var manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);

        queue = getQueue();
    }

    public static synchronized NetworkQueueManager getInstance() {
        if (instance == null) {
            instance = new NetworkQueueManager();
        }
        return instance;
    }

    private void attachTokenAndEnqueue(
            AuthManager authManager,
            BaseRequest<?> request
    ) {
        // The token is read when the authorized callback runs, not when enqueueWithAuth was
        // called.
        var token = authManager.getSessionToken();
        request.setAuthToken(token);
        this.getQueue().add(request);
    }

    public void enqueueWithAuth(
            Activity activity,
            BaseRequest<?> request
    ) {
        var authManager = AuthManager.getInstance();
        authManager.runWhenAuthorized(activity, () -> this.attachTokenAndEnqueue(authManager, request));
    }

    public void add(Request<?> request) {
        this.getQueue().add(request);
    }

    /**
     * Created on first use with the application context; HurlStack passes every URL through
     * ServerUrlRewriter before connecting.
     */
    public RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(
                AppContext.get(),
                new HurlStack(new ServerUrlRewriter())
            );
        }
        return queue;
    }
}
