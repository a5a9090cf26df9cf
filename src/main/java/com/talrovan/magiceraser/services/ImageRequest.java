/*
 * Posts to the given URL with an empty body and decodes the reply bytes into a Bitmap wrapped in
 * an ImageResult. A successful result is held back until at least 5 seconds after construction.
 * cancel clears the listener, so a result still being held back is dropped.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talrovan.magiceraser.models.ImageResult;

import java.io.ByteArrayOutputStream;

public class ImageRequest extends BaseRequest<ImageResult> {
    private final Object lock = new Object();
    private Response.Listener listener;
    private final long startTimeMillis;
    private final byte[] emptyBody;

    public ImageRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        this.startTimeMillis = SystemClock.elapsedRealtime();
        // Built once and returned by getBody, so the POST carries zero body bytes.
        this.emptyBody = new ByteArrayOutputStream().toByteArray();
    }

    private void notifyListener(ImageResult result) {
        Response.Listener cb;
        synchronized (lock) { cb = listener; }
        if (cb != null) cb.onResponse(result);
    }

    @Override
    protected Response<ImageResult> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = response.data;   // Get the byte[] data from NetworkResponse
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return Response.success(new ImageResult(bitmap), null);
        } catch (Exception e) {
            // Handle the error (e.g., if the response has no data)
            return Response.error(new VolleyError(e.getMessage()));
        }
    }


    @Override
    protected void deliverResponse(ImageResult result) {
        // Example: a result delivered 1,200 ms after construction is posted with a 3,800 ms delay,
        // while one at 6,000 ms goes out at once. Errors are not delayed.
        final long minSuccessMs = 5000L;
        long elapsed = SystemClock.elapsedRealtime() - startTimeMillis;
        long remain = minSuccessMs - elapsed;

        if (remain > 0) {
            new Handler(Looper.getMainLooper())
                .postDelayed(() -> notifyListener(result), remain);
        } else {
            notifyListener(result);
        }
    }

    /**
     * Clearing the listener under the lock makes a delayed notifyListener that runs after
     * cancellation do nothing.
     */
    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public byte[] getBody() {
        return emptyBody;
    }
}
