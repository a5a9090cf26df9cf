/*
 * Keeps the history as one JSON array of {"prompt", "time"} objects under a single key in the
 * private "app_pref" preferences. getHistory parses the whole array into a new list on each call.
 * add reads that list, inserts the new entry at index 0 and writes the whole array back.
 */
package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The prompts already generated, newest first, kept in the app preferences. */
public final class PromptHistoryStore {
    private static final String KEY = "ai_generate_prompt_history";

    public static final class Entry {
        private final String prompt;
        private final String time;

        public Entry(String prompt, String time) {
            this.prompt = prompt;
            this.time = time;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getTime() {
            return time;
        }
    }

    private PromptHistoryStore() {
    }

    public static List<Entry> getHistory(Context context) {
        List<Entry> history = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // A missing "prompt" throws; a missing "time" reads as an empty string.
                history.add(new Entry(item.getString("prompt"), item.optString("time")));
            }
        } catch (JSONException e) {
            // Any bad entry drops the whole history, so callers get every entry or none, never
            // part of the list.
            history.clear();
        }
        return history;
    }

    public static void add(Context context, Entry entry) {
        List<Entry> history = getHistory(context);
        history.add(0, entry);
        JSONArray array = new JSONArray();
        try {
            for (Entry e : history) {
                array.put(new JSONObject().put("prompt", e.getPrompt()).put("time", e.getTime()));
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the stored history stays as it was.
            return;
        }
        // apply() updates the in-memory preferences at once and writes the file in the background.
        prefs(context).edit().putString(KEY, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }
}
