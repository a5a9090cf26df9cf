package com.talrovan.magiceraser.services;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/** A Volley request to the app's own API: carries the session token that sign-in gave, as a Bearer header. */
public abstract class BaseRequest<T> extends Request<T> {
    /**
     * volatile because it is set on the caller's thread and read by getHeaders on Volley's network
     * thread.
     */
    private volatile String authToken;

    public BaseRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Without a token the request goes out with no Authorization header at all.
        if (authToken != null) {
            headers.put("Authorization", "Bearer " + authToken);
        }
        return headers;
    }
}
