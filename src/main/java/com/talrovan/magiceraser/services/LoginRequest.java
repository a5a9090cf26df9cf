/*
 * Exchanges an API key for a session: it POSTs to the login endpoint with the key as a Bearer
 * token and parses the JSON reply into an AuthSession of access token, iat and exp. Unlike the
 * other requests it extends Volley's Request directly and builds all of its own headers.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talrovan.magiceraser.models.AuthSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends Request<AuthSession> {
    private final Object lock = new Object();

    private final String apiKey;
    private Response.Listener listener;

    public LoginRequest(
            String apiKey,
            Response.Listener listener,
            Response.ErrorListener errorListener
    ) {
        super(Method.POST, "https://accounts.example/login", errorListener);
        this.apiKey = apiKey;
        this.listener = listener;
    }

    @Override
    protected Response<AuthSession> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded with the default charset. Malformed JSON or a missing
            // "access_token", "iat" or "exp" becomes a VolleyError naming the parse problem.
            var jsonString = new String(response.data);
            var json = new JSONObject(jsonString);
            var token = json.getString("access_token");
            var iat = json.getLong("iat");
            var exp = json.getLong("exp");
            return Response.success(new AuthSession(token, iat, exp), null);
        } catch (JSONException e) {
            return Response.error(new VolleyError("Error parsing response: " + e.getMessage()));
        }
    }

    @Override
    protected void deliverResponse(AuthSession response) {
        Response.Listener listener;
        synchronized (lock) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        var headers = new HashMap<String, String>();

        // The API key itself goes out as the Bearer credential; no inherited headers are merged
        // in.
        headers.put("Authorization", "Bearer " + apiKey);
        headers.put("X-Platform", "android");
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
