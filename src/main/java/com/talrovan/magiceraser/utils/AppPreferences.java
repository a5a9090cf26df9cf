/*
 * Keeps the app's persistent flags and small values in one private SharedPreferences file, reached
 * through a lazily created process-wide instance. Callers get it from either getInstance overload
 * and then use typed getter and setter pairs. Each setter writes one key with apply(), which
 * queues the write instead of blocking. Each getter returns a fixed default when its key is
 * absent. A few methods add logic: skipping a soft update, timing the rating prompt, clamping
 * reward counters at zero and requesting notification permission only once.
 */
package com.talrovan.magiceraser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // The application context is taken so the long-lived singleton never holds on to whichever
        // context the caller passed in.
        preferences = context.getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }


    /**
     * Shared instance; both getInstance methods are synchronized on the class, so concurrent first
     * calls still create only one.
     */
    private static AppPreferences sInstance;

    /**
     * The context is used only on the first call; later calls ignore it and return the existing
     * instance.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPreferences(context);
        }
        return sInstance;
    }

    public static synchronized AppPreferences getInstance() {
        if (sInstance == null) {
            // If this overload runs first, AppContext.getContext() must already return a usable
            // context.
            sInstance = new AppPreferences(AppContext.getContext());
        }
        return sInstance;
    }

    /**
     * Every first-start flag defaults to true when unset, so a feature counts as new until its
     * setter stores false.
     */
    public void setFirstStartRemoveBackground(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_remove_background", isFirstStart).apply();
    }


    public boolean isFirstStartRemoveBackground() {
        return preferences.getBoolean("first_start_remove_background", true);
    }


    public void setFirstStartEnhance(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_enhance", isFirstStart).apply();
    }

    public boolean isFirstStartEnhance() {
        return preferences.getBoolean("first_start_enhance", true);
    }

    public void setFirstStartExpandImage(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_expand_image", isFirstStart).apply();
    }

    public boolean isFirstStartExpandImage() {
        return preferences.getBoolean("first_start_expand_image", true);
    }


    public void setFirstStartShowOnboarding(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_show_onboarding", isFirstStart).apply();
    }

    public boolean isFirstStartShowOnboarding() {
        return preferences.getBoolean("first_start_show_onboarding", true);
    }


    public void setEnhanceColor(boolean enable) {
        preferences.edit().putBoolean("enhance_color", enable).apply();
    }

    public boolean isEnhanceColor() {
        // Both enhancement options are on until explicitly turned off.
        return preferences.getBoolean("enhance_color", true);
    }

    public void setEnhanceFace(boolean enable) {
        preferences.edit().putBoolean("enhance_face", enable).apply();
    }

    public boolean isEnhanceFace() {
        return preferences.getBoolean("enhance_face", true);
    }


    public void setFirstStartRemoveObject(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_remove_object", isFirstStart).apply();
    }

    public boolean isFirstStartRemoveObject() {
        return preferences.getBoolean("first_start_remove_object", true);
    }

    public void setFirstStartRemoveObjectDetect(boolean isFirstStart) {
        preferences.edit().putBoolean("first_start_remove_object_detect", isFirstStart).apply();
    }

    public boolean isFirstStartRemoveObjectDetect() {
        return preferences.getBoolean("first_start_remove_object_detect", true);
    }



    /**
     * Stores only one skipped version; skipping a newer one replaces the older entry.
     */
    public void setSkipSoftUpdate(String version) {
        preferences.edit().putString("skip_soft_update", version).apply();
    }

    public boolean shouldShowSoftUpdate(String version) {
        String skip = preferences.getString("skip_soft_update", null);
        // True when nothing was skipped or the offered version differs, e.g. skipped "2.1" and
        // offered "2.2" shows the prompt again; a null version also returns true.
        return skip == null || !skip.equals(version);
    }

    public void setRatingTime(long ratingTime) {
        preferences.edit().putLong("rating_time", ratingTime).apply();
    }

    // Prompt if never rated, or again three days after a four-star rating.
    public boolean shouldShowRatingPrompt() {
        // -1 marks that no rating has been saved.
        int rated = preferences.getInt("rating_stars_3", -1);
        if (rated == -1) return true;
        // Any saved rating other than four stops the prompt for good, including five stars.
        if (rated != 4) return false;
        long ratingTime = preferences.getLong("rating_time", -1);
        // Three days is 259,200,000 ms, and the 1000L factor makes the product long. A missing
        // timestamp reads as -1, so the difference is large and the prompt shows.
        return (System.currentTimeMillis() - ratingTime) >= (3 * 24 * 60 * 60 * 1000L);
    }

    /**
     * Stars and the current time are saved in one edit, so the three-day wait in
     * shouldShowRatingPrompt counts from this call.
     */
    public void saveRatingStars(int stars) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rating_stars_3", stars);
        editor.putLong("rating_time", System.currentTimeMillis());
        editor.apply();
    }

    public boolean isRatedFiveStars() {
        int rated = preferences.getInt("rating_stars_3", -1);
        return rated == 5;
    }

    public void setTrackingConsent(boolean accepted) {
        preferences.edit().putBoolean("tracking_consent", accepted).apply();
    }

    public boolean isTrackingConsent() {
        return preferences.getBoolean("tracking_consent", false);
    }

    public void setBgEditImageRewardIntroShown(boolean shown) {
        preferences.edit().putBoolean("bg_edit_image_reward_intro_shown", shown).apply();
    }

    public boolean isBgEditImageRewardIntroShown() {
        return preferences.getBoolean("bg_edit_image_reward_intro_shown", false);
    }

    public void setBgEditImageRewardRemaining(int remaining) {
        // Negative values are stored as 0, so decrementing past zero cannot leave a negative
        // count.
        preferences.edit().putInt("bg_edit_image_reward_remaining", Math.max(remaining, 0)).apply();
    }

    public int getBgEditImageRewardRemaining() {
        // Defaults to one available reward, unlike the AI generate counter, which defaults to
        // zero.
        return preferences.getInt("bg_edit_image_reward_remaining", 1);
    }

    public void setAiGenerateRewardRemaining(int remaining) {
        preferences.edit().putInt("ai_generate_reward_remaining", Math.max(remaining, 0)).apply();
    }

    public int getAiGenerateRewardRemaining() {
        return preferences.getInt("ai_generate_reward_remaining", 0);
    }

    public void setAdsConsentResolved(boolean resolved) {
        preferences.edit().putBoolean("ads_consent_resolved", resolved).apply();
    }

    public boolean isAdsConsentResolved() {
        return preferences.getBoolean("ads_consent_resolved", false);
    }

    public void setSubscriptionStatus(String status) {
        preferences.edit().putString("subscription_status", status).apply();
    }

    public String getSubscriptionStatus() {
        return preferences.getString("subscription_status", "unknown_subscription");
    }

    public void setLastRemoveTool(int tool) {
        // The int's meaning is set by callers; 0 is returned when nothing was stored.
        preferences.edit().putInt("last_remove_tool", tool).apply();
    }

    public int getLastRemoveTool() {
        return preferences.getInt("last_remove_tool", 0);
    }

    public void setLastAiFillTool(int tool) {
        preferences.edit().putInt("last_ai_fill_tool", tool).apply();
    }

    public int getLastAiFillTool() {
        return preferences.getInt("last_ai_fill_tool", 0);
    }

    public void setHasRunCutoutOnce(boolean value) {
        preferences.edit().putBoolean("has_run_cutout_once", value).apply();
    }

    public boolean hasRunCutoutOnce() {
        return preferences.getBoolean("has_run_cutout_once", false);
    }

    public void setLastCutoutAiHint(String hint) {
        preferences.edit().putString("last_cutout_ai_hint", hint).apply();
    }

    public String getLastCutoutAiHint() {
        // Stored as a plain string, so callers must write values they can parse back; "NEGATIVE"
        // is returned before any save.
        return preferences.getString("last_cutout_ai_hint", "NEGATIVE");
    }

    public void setLastCutoutAiMode(boolean isAiMode) {
        preferences.edit().putBoolean("last_cutout_is_ai_mode", isAiMode).apply();
    }

    public boolean isLastCutoutAiMode() {
        return preferences.getBoolean("last_cutout_is_ai_mode", false);
    }

    public void setLastCutoutManualTool(String tool) {
        preferences.edit().putString("last_cutout_manual_tool", tool).apply();
    }

    public String getLastCutoutManualTool() {
        return preferences.getString("last_cutout_manual_tool", "REMOVE");
    }

    public void setOpenedBucketId(long id) {
        preferences.edit().putLong("opened_bucket_id", id).apply();
    }

    public long getOpenedBucketId() {
        // -1 is returned when no bucket id has been saved.
        return preferences.getLong("opened_bucket_id", -1);
    }

    public void requestNotificationOnFirstStart(Activity activity) {
        // The key string must stay exactly as written, because existing installs have already
        // stored it and a new key would ask them again.
        if (preferences.getBoolean("first_start_request_notificaton", true)) {
            ActivityUtils.requestNotificationPermission(activity);
            // The flag is cleared right after the request call, whatever the user answers, so the
            // request runs at most once.
            preferences.edit().putBoolean("first_start_request_notificaton", false).apply();
        }
    }
}
