/*
 * Fetches quota with a GET and turns the body text into a Quota through QuotaParser, passing the
 * current wall-clock time along with the text. Parse failures become Volley errors instead of
 * reaching the listener.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talrovan.magiceraser.models.Quota;
import com.talrovan.magiceraser.utils.QuotaParser;

public class QuotaRequest extends BaseRequest<Quota> {
    private final Object lock = new Object();
    private Response.Listener listener;

    public QuotaRequest(
            String url,
            Response.Listener listener,
            Response.ErrorListener errorListener
    ) {
        super(Request.Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Quota> parseNetworkResponse(NetworkResponse response) {
        try {
            Quota quota = QuotaParser.parse(
                    new String(response.data),
                    System.currentTimeMillis()
            );
            // A null result from QuotaParser counts as an invalid reply, and any thrown exception
            // becomes a VolleyError carrying its message.
            if (quota == null) {
                return Response.error(new VolleyError("Invalid quota response"));
            }
            return Response.success(quota, null);
        } catch (Exception e) {
            return Response.error(new VolleyError(e.getMessage()));
        }
    }

    @Override
    protected void deliverResponse(Quota quota) {
        // The listener is copied under the lock and called outside it; a null listener drops the
        // quota.
        Response.Listener callback;
        synchronized (lock) {
            callback = listener;
        }
        if (callback != null) {
            callback.onResponse(quota);
        }
    }
}
