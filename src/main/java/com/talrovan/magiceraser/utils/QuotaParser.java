package com.talrovan.magiceraser.utils;

import com.talrovan.magiceraser.models.Quota;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the quota answer {"remaining": n, "limit": n, "reset_in": seconds}; null when it is not one. */
public final class QuotaParser {
    private QuotaParser() {
    }

    public static Quota parse(String body, long nowMs) {
        try {
            JSONObject json = new JSONObject(body);
            int remaining = json.getInt("remaining");
            int limit = json.getInt("limit");
            long resetIn = json.getLong("reset_in");
            // A negative field, or more remaining than the limit, rejects the answer as a whole.
            if (limit < 0 || remaining < 0 || remaining > limit || resetIn < 0) {
                return null;
            }
            // reset_in seconds become an absolute time in ms: nowMs 1000 and reset_in 60 give
            // 61000.
            return new Quota(remaining, limit, nowMs + resetIn * 1000);
        } catch (JSONException e) {
            return null;
        }
    }
}
