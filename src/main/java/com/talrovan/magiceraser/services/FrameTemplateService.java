/*
 * Loads frame template groups from three sources in turn: a process-wide in-memory list, a JSON
 * copy in SharedPreferences younger than three days, and a remote JSON file. Parsing of the prefs
 * copy and of the download runs on one background thread, and every result or error reaches the
 * callback on the main thread through mainHandler. A successful download refreshes both the memory
 * list and the prefs copy. An empty or unreadable prefs copy falls back to the download. All
 * members are static, so the abstract class is used without instances.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talrovan.magiceraser.models.FrameTemplate;
import com.talrovan.magiceraser.models.FrameTemplateGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameTemplateService {

    /**
     * Invoked on the main thread; each load call that passes its null check leads to exactly one
     * of these two calls.
     */
    public interface FrameTemplateCallback {

        void onGroups(List<FrameTemplateGroup> groups);

        void onError(Exception exception);
    }

    private static final String FRAME_PREF_NAME = "frame_template_service_pref";
    private static final String KEY_FRAME_GROUPS_CACHE = "frame_template_groups_json";
    private static final String KEY_FRAME_GROUPS_TIMESTAMP = "frame_template_timestamp";
    private static final long CACHE_TTL_MS = 3L * 24 * 60 * 60 * 1000; // 3 days
    private static final String REMOTE_URL = "https://assets.example/media-frames/frames-android-20260528.json";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs parse jobs one at a time, in the order submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static List<FrameTemplateGroup> cachedGroups;

    public static void load(Context context, FrameTemplateCallback callback) {

        // Returns silently, with no callback, when either argument is null.
        if (context == null || callback == null) {
            return;
        }

        // Work queued for later keeps the application context, not the caller's context.
        Context appContext = context.getApplicationContext();

        // An empty memory list counts as missing, so the prefs and remote paths are tried again.
        // Each caller receives its own copy of the list.
        if (cachedGroups != null && !cachedGroups.isEmpty()) {
            postGroups(callback, new ArrayList<>(cachedGroups));
            return;
        }

        SharedPreferences pref = appContext.getSharedPreferences(FRAME_PREF_NAME, 0);
        long timestamp = pref.getLong(KEY_FRAME_GROUPS_TIMESTAMP, 0L);
        long now = System.currentTimeMillis();

        // With no saved timestamp the value is 0, which exceeds the TTL, so load goes straight to
        // the remote file.
        if (now - timestamp < CACHE_TTL_MS) {
            String cachedJson = pref.getString(KEY_FRAME_GROUPS_CACHE, null);
            if (!TextUtils.isEmpty(cachedJson)) {
                executor.execute(() -> loadFromPrefs(cachedJson, callback, appContext, pref));
                return;
            }
        }

        fetchRemote(appContext, pref, callback);
    }

    private static void fetchRemote(Context context, SharedPreferences pref, FrameTemplateCallback callback) {
        RequestQueue reqQueue = NetworkQueueManager.getInstance().getQueue();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                REMOTE_URL,
                null,
                response -> parseAsync(pref, callback, response),
                error -> postError(callback, error)) {
            @Override
            public RetryPolicy getRetryPolicy() {
                // Uses a 3000 ms initial timeout, up to three retries and a backoff multiplier of
                // 1.
                return new DefaultRetryPolicy(3000, 3, 1f);
            }
        };

        reqQueue.add(request);
    }

    /**
     * Volley delivers the response on the main thread, so parsing is moved onto the executor to
     * keep it off that thread.
     */
    private static void parseAsync(SharedPreferences pref, FrameTemplateCallback callback, JSONObject response) {
        executor.execute(() -> parseAndCache(response, pref, callback));
    }

    private static void parseAndCache(JSONObject response, SharedPreferences pref, FrameTemplateCallback callback) {
        try {
            List<FrameTemplateGroup> groups = parseGroups(response);
            // The result is stored and posted even when it holds no groups. In that case the next
            // load finds an empty memory list and an empty prefs copy, and downloads again.
            cachedGroups = new ArrayList<>(groups);
            pref.edit()
                    .putLong(KEY_FRAME_GROUPS_TIMESTAMP, System.currentTimeMillis())
                    .putString(KEY_FRAME_GROUPS_CACHE, response.toString())
                    .apply();
            postGroups(callback, new ArrayList<>(groups));
        } catch (Exception e) {
            postError(callback, e);
        }
    }

    /**
     * Runs on the executor. If the saved JSON throws JSONException or yields no groups, it
     * downloads again instead of reporting an error.
     */
    private static void loadFromPrefs(String cachedJson, FrameTemplateCallback callback, Context context, SharedPreferences pref) {
        try {
            JSONObject root = new JSONObject(cachedJson);
            List<FrameTemplateGroup> groups = parseGroups(root);
            if (!groups.isEmpty()) {
                cachedGroups = new ArrayList<>(groups);
                postGroups(callback, new ArrayList<>(groups));
            } else {
                fetchRemote(context, pref, callback);
            }
        } catch (JSONException ignored) {
            fetchRemote(context, pref, callback);
        }
    }

    /**
     * Works in two passes. The first indexes "templates" by id, skipping entries without id or
     * metadataUrl; a later duplicate id replaces an earlier one. The second builds one group per
     * "collections" entry from its templateIds, in array order. Unknown ids are skipped, and
     * collections without a name, without templateIds, or with no resolved template are dropped. A
     * template may appear in several groups.
     */
    private static List<FrameTemplateGroup> parseGroups(JSONObject root) {
        List<FrameTemplateGroup> result = new ArrayList<>();
        if (root == null) {
            return result;
        }

        Map<String, FrameTemplate> templatesById = new HashMap<>();
        JSONArray templates = root.optJSONArray("templates");
        if (templates != null) {
            for (int index = 0; index < templates.length(); index++) {
                JSONObject templateJson = templates.optJSONObject(index);
                if (templateJson == null) {
                    continue;
                }

                String id = templateJson.optString("id", null);
                String metadataUrl = templateJson.optString("metadataUrl", null);
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(metadataUrl)) {
                    continue;
                }

                templatesById.put(id, new FrameTemplate(
                        id,
                        templateJson.optString("name", null),
                        metadataUrl,
                        templateJson.optString("thumbnailUrl", null),
                        templateJson.optBoolean("isPro", false),
                        templateJson.optInt("canvasWidth", 0),
                        templateJson.optInt("canvasHeight", 0)
                ));
            }
        }

        JSONArray collections = root.optJSONArray("collections");
        if (collections == null) {
            return result;
        }

        for (int index = 0; index < collections.length(); index++) {
            JSONObject collectionJson = collections.optJSONObject(index);
            if (collectionJson == null) {
                continue;
            }

            // The collection id may be null; only a name and a templateIds array are required.
            String id = collectionJson.optString("id", null);
            String name = localizedName(collectionJson);
            List<String> keys = parseKeys(collectionJson.optJSONArray("keys"));
            JSONArray templateIds = collectionJson.optJSONArray("templateIds");
            if (TextUtils.isEmpty(name) || templateIds == null) {
                continue;
            }

            List<FrameTemplate> groupItems = new ArrayList<>();
            for (int itemIndex = 0; itemIndex < templateIds.length(); itemIndex++) {
                String templateId = templateIds.optString(itemIndex, null);
                if (TextUtils.isEmpty(templateId)) {
                    continue;
                }
                FrameTemplate remoteItem = templatesById.get(templateId);
                if (remoteItem == null || TextUtils.isEmpty(remoteItem.getMetadataUrl())) {
                    continue;
                }
                groupItems.add(remoteItem);
            }

            if (groupItems.isEmpty()) {
                continue;
            }

            result.add(new FrameTemplateGroup(
                    id,
                    name,
                    keys,
                    groupItems
            ));
        }
        return result;
    }

    /**
     * Empty entries are dropped, and a missing array gives an empty list.
     */
    private static List<String> parseKeys(JSONArray keysJson) {
        List<String> keys = new ArrayList<>();
        if (keysJson == null) {
            return keys;
        }
        for (int index = 0; index < keysJson.length(); index++) {
            String key = keysJson.optString(index, null);
            if (!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Order: the name_i18n entry for the device language, then name_i18n "en", then "name", else
     * "". Example: language "de" with name_i18n {"en":"Holidays"} and name "X" returns "Holidays";
     * without name_i18n it returns "X".
     */
    private static String localizedName(JSONObject collectionJson) {
        String fallbackName = collectionJson.optString("name", "");
        JSONObject nameI18n = collectionJson.optJSONObject("name_i18n");
        if (nameI18n == null) {
            return fallbackName;
        }

        Locale locale = Locale.getDefault();
        String language = locale != null ? locale.getLanguage() : null;
        if (!TextUtils.isEmpty(language)) {
            String localized = nameI18n.optString(language, "");
            if (!TextUtils.isEmpty(localized)) {
                return localized;
            }
        }

        String english = nameI18n.optString("en", "");
        return !TextUtils.isEmpty(english) ? english : fallbackName;
    }

    private static void postGroups(FrameTemplateCallback callback, List<FrameTemplateGroup> groups) {
        mainHandler.post(() -> dispatchGroups(callback, groups));
    }

    private static void postError(FrameTemplateCallback callback, Exception error) {
        mainHandler.post(() -> dispatchError(callback, error));
    }

    private static void dispatchError(FrameTemplateCallback callback, Exception error) {
        // A null error is swapped for a generic Exception, so onError is never given null.
        callback.onError(error != null ? error : new Exception("Unknown frame template error"));
    }

    private static void dispatchGroups(FrameTemplateCallback callback, List<FrameTemplateGroup> groups) {
        callback.onGroups(groups);
    }
}
