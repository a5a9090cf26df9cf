/*
 * Fetches the home-screen promo catalogue with one Volley GET on the shared NetworkQueueManager
 * queue and turns the JSON into a list of PromoGroup for a caller's callback. load only queues the
 * request and returns at once. The response listener runs parse, then hands either the groups or
 * the failure to the callback. Network errors go straight to onError. The class keeps no state and
 * cannot be instantiated.
 */
package com.talrovan.magiceraser.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talrovan.magiceraser.models.PromoGroup;
import com.talrovan.magiceraser.models.PromoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The AI-filter promos shown on the home screen, from the asset server:
 * {@code {"groups":[{"items":[{"filter":..,"thumbnailUrl":..,"premium":bool}]}]}}.
 */
public final class PromoRepository {
    static final String REMOTE_URL = "https://assets.example/ai-filters/promos.json";

    public interface PromoLoadCallback {
        void onLoaded(List<PromoGroup> groups);

        void onError(Exception exception);
    }

    private PromoRepository() {
    }

    public static void load(Context context, PromoLoadCallback callback) {
        NetworkQueueManager.getInstance().add(new JsonObjectRequest(Request.Method.GET, REMOTE_URL, null, response -> {
            List<PromoGroup> groups;
            try {
                groups = parse(response);
            } catch (JSONException e) {
                callback.onError(e);
                return;
            }
            callback.onLoaded(groups);
        }, callback::onError));
    }

    /**
     * A missing "groups", "items" or item "filter" throws and fails the whole load, while a
     * missing thumbnailUrl becomes null and a missing premium becomes false. Groups and items keep
     * their JSON order, and a group with an empty items array still yields a PromoGroup.
     */
    private static List<PromoGroup> parse(JSONObject json) throws JSONException {
        List<PromoGroup> groups = new ArrayList<>();
        JSONArray groupArray = json.getJSONArray("groups");
        for (int i = 0; i < groupArray.length(); i++) {
            JSONArray itemArray = groupArray.getJSONObject(i).getJSONArray("items");
            List<PromoItem> items = new ArrayList<>();
            for (int j = 0; j < itemArray.length(); j++) {
                JSONObject item = itemArray.getJSONObject(j);
                items.add(new PromoItem(item.getString("filter"), item.optString("thumbnailUrl", null),
                        item.optBoolean("premium", false)));
            }
            groups.add(new PromoGroup(items));
        }
        return groups;
    }
}
