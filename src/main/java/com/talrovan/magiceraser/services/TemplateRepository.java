/*
 * Loads background templates from a fixed JSON URL and keeps them in a static list; later calls
 * with a callback are answered from that list without a network request. Volley delivers success
 * or error to the two listener classes, which call back into handleTemplates or
 * handleTemplateError. Any failure, including a single malformed entry, gives the callback an
 * empty list and caches nothing.
 */
package com.talrovan.magiceraser.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.talrovan.magiceraser.models.BackgroundItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TemplateRepository {
    public interface TemplatesCallback {
        void onTemplatesLoaded(List<BackgroundItem> templates);
    }

    private static List<BackgroundItem> cachedTemplates;

    public static void fetchTemplates(Context context, TemplatesCallback callback) {
        RequestQueue queue = NetworkQueueManager.getInstance().getQueue();

        // An empty cached list counts as not loaded, so an empty server array is fetched again
        // next time; with a null callback the fetch still runs and refreshes the cache.
        if (cachedTemplates != null && !cachedTemplates.isEmpty()) {
            if (callback != null) {
                callback.onTemplatesLoaded(cachedTemplates);
                return;
            }
        }

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                "https://media.inpaint-service.example/background_templates.json",
                null,
                new TemplatesSuccessListener(callback),
                new TemplatesErrorListener(callback)
        ) {
            @Override
            public RetryPolicy getRetryPolicy() {
                // 3 s timeout and up to 3 retries; with multiplier 1.0 each retry doubles the
                // timeout: 3, 6, 12, then 24 s.
                return new DefaultRetryPolicy(3000, 3, 1.0f);
            }
        };

        queue.add(request);
    }

    public static void handleTemplateError(TemplatesCallback callback, VolleyError error) {
        notifyEmpty(callback, error);
    }

    public static void handleTemplates(TemplatesCallback callback, JSONArray response) {
        parseAndCache(callback, response);
    }

    private static void parseAndCache(TemplatesCallback callback, JSONArray response) {
        List<BackgroundItem> parsed = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject obj = response.getJSONObject(i);
                String thumbUrl = obj.getString("thumb_url");
                String imageUrl = obj.getString("image_url");
                parsed.add(new BackgroundItem(thumbUrl, imageUrl));
            } catch (JSONException e) {
                notifyEmpty(callback, new ParseError(e));
                return;
            }
        }

        cachedTemplates = parsed;

        if (callback != null) {
            callback.onTemplatesLoaded(parsed);
        }
    }

    private static void notifyEmpty(TemplatesCallback callback, VolleyError error) {
        if (callback != null) {
            callback.onTemplatesLoaded(new ArrayList<>());
        }
    }
}
