/*
 * Supplies the list of AI styles and generates images, through one shared instance. fetchStyles
 * serves a styles JSON array from SharedPreferences when it was saved less than three days ago,
 * and otherwise downloads it. It parses each entry into an AiStyle, hands the list to the callback
 * and rewrites the cache with the raw array. generateImage turns GenerateParams into query
 * parameters and sends them through the authorized queue. The reply is reported as either a Bitmap
 * or a GenerateError.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrovan.magiceraser.models.AiStyle;
import com.talrovan.magiceraser.models.GenerateError;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.models.ImageResult;
import com.talrovan.magiceraser.utils.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches AI style options from the remote imagen_style_templates.json file
 * and generates images from the given parameters.
 * Singleton.
 */
public class AiStyleService {

    private static final Context context = AppContext.get();

    private static final String STYLES_URL =
            "https://assets.example/imagen_style_templates.json";

    private static final String REGENERATE_URL =
            "https://imagegen.example/imagen_v1";

    // cache
    private static final String PREF_NAME = "app_pref";
    /**
     * The raw JSON array text and the time it was saved live under these two keys in the shared
     * "app_pref" file.
     */
    private static final String KEY_STYLES_CACHE = "ai_generate_styles";
    private static final String KEY_STYLES_TIMESTAMP = "ai_generate_timestamps";

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; a cache saved at time T is served until T plus
     * that span.
     */
    private static final long CACHE_TTL_MS = 3L * 24 * 60 * 60 * 1000; // 3 days

    private static AiStyleService instance;

    private AiStyleService() {}

    public static synchronized AiStyleService getInstance() {
        if (instance == null) {
            synchronized (AiStyleService.class) {
                if (instance == null) {
                    instance = new AiStyleService();
                }
            }
        }
        return instance;
    }

    // ----- Public API: load styles -----

    /**
     * Loads the AI style options, from the cache while it is fresh,
     * otherwise from the remote JSON file.
     */
    public void fetchStyles(StylesCallback callback) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so on a first run now minus 0 exceeds the TTL and the
        // download path is taken.
        long timestamp = pref.getLong(KEY_STYLES_TIMESTAMP, 0);
        long now = System.currentTimeMillis();

        // 1. Nếu cache còn trong TTL thì trả về luôn từ cache
        if (now - timestamp < CACHE_TTL_MS) {
            String cachedJson = pref.getString(KEY_STYLES_CACHE, null);
            // When the timestamp is fresh but no text is stored, control falls through to the
            // download below.
            if (cachedJson != null) {
                try {
                    JSONArray array = new JSONArray(cachedJson);
                    List<AiStyle> styles = parseStyles(array);
                    callback.onSuccess(styles);
                    return;
                } catch (JSONException e) {
                    if (callback != null) callback.onError(e);
                }
            }
        }

        // 2. Ngược lại dùng Request mạng
        var queue = NetworkQueueManager.getInstance().getQueue();
        // `now` is taken before the request and is saved as the cache timestamp, so the TTL counts
        // from when the download began rather than when it finished.
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                STYLES_URL,
                null,
                response -> cacheStyles(callback, pref, now, response),
                error -> {
                    if (callback != null) callback.onError(error);
                }
        );
        // Volley policy of a 5000 ms initial timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        queue.add(request);
    }

    /**
     * The callback gets the parsed list before the cache is written. If parsing fails, onError is
     * called and the previous cache is left as it was; apply() writes in the background.
     */
    private static void cacheStyles(StylesCallback callback, SharedPreferences pref, long now, JSONArray response) {
        List<AiStyle> styles;
        try {
            styles = parseStyles(response);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e);
            return;
        }

        if (callback != null) {
            callback.onSuccess(styles);
        }

        // Lưu cache
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_STYLES_TIMESTAMP, now);
        editor.putString(KEY_STYLES_CACHE, response.toString());
        editor.apply();
    }

    /**
     * getString throws when "thumb_url", "key" or "name" is missing, so one bad entry fails the
     * whole array. An empty array yields an empty list, and order follows the array.
     */
    private static List<AiStyle> parseStyles(JSONArray response) throws JSONException {
        List<AiStyle> styles = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            String thumbUrl = obj.getString("thumb_url");
            String templateKey = obj.getString("key");
            String templateName = obj.getString("name");
            styles.add(new AiStyle(templateKey, templateName, thumbUrl));
        }
        return styles;
    }

    // ----- Public API: generate from params -----

    /**
     * Generates an image; the entries of {@code generateParams} are sent as query parameters.
     */
    public void generateImage(
            Activity activity,
            GenerateParams generateParams,
            GenerateCallback callback
    ) {
        // Each map entry becomes one query parameter, and appendQueryParameter percent-encodes it;
        // for example {"style": "oil paint"} gives ?style=oil%20paint.
        Map<String, String> params = generateParams.toQueryMap();

        Uri.Builder builder = Uri.parse(REGENERATE_URL).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String url = builder.build().toString();

        Response.Listener<ImageResult> listener =
                imageResult -> dispatchImage(callback, imageResult);

        Response.ErrorListener errorListener =
                error -> handleGenerateError(callback, error);

        // ImageRequest posts an empty body, so every input travels in the URL. enqueueWithAuth
        // sends it only once AuthManager reports authorization, with the session token attached.
        ImageRequest request = new ImageRequest(url, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1)); // 15s
        NetworkQueueManager.getInstance().enqueueWithAuth(activity, request);
    }

    private static void dispatchImage(GenerateCallback callback, ImageResult imageResult) {
        callback.onImage(imageResult.getBitmap());
    }

    private void handleGenerateError(GenerateCallback callback, VolleyError error) {
        // A null networkResponse means no HTTP status arrived, for example after a timeout or with
        // no connection, so there is no code to map.
        if (error.networkResponse == null) {
            callback.onFailure(GenerateError.UNKNOWN_ERROR);
            return;
        }

        GenerateError generateError = mapErrorCode(error.networkResponse.statusCode);
        callback.onFailure(generateError);
    }

    /**
     * 460 maps to NON_SAFE_PROMPT and 461 to NON_SAFE_IMAGE; any other status, such as 500 or 401,
     * becomes UNKNOWN_ERROR.
     */
    private GenerateError mapErrorCode(int statusCode) {
        switch (statusCode) {
            case 460:
                return GenerateError.NON_SAFE_PROMPT;
            case 461:
                return GenerateError.NON_SAFE_IMAGE;
            default:
                return GenerateError.UNKNOWN_ERROR;
        }
    }

    // ----- Callback types -----

    public interface StylesCallback {
        void onSuccess(List<AiStyle> styles);
        void onError(Exception error);
    }

    public interface GenerateCallback {
        void onImage(Bitmap bitmap);
        void onFailure(GenerateError error);
    }
}
