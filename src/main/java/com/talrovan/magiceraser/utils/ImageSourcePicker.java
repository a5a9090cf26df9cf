/*
 * show offers a two-item list dialog: index 0 tries an Appodeal rewarded video, and index 1 runs
 * the billing callback. The constructor only stores the activity, fragment manager, listener and
 * billing action, so show can be called repeatedly.
 */
package com.talrovan.magiceraser.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.appodeal.ads.Appodeal;
import com.talrovan.magiceraser.R;

/**
 * Offers a way to get another generation when no credit is left: watch a rewarded ad, or go pro (billing).
 */
public class ImageSourcePicker {

    /** Told when the rewarded ad cannot be shown. */
    public interface Listener {
        void onAdUnavailable();
    }

    private final Activity activity;
    private final FragmentManager fragmentManager;
    private final Listener listener;
    private final Runnable onBilling;

    public ImageSourcePicker(Activity activity, FragmentManager fragmentManager, Listener listener, Runnable onBilling) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
        this.onBilling = onBilling;
    }

    public void show(Runnable onCreditGranted) {
        // When the activity is finishing or its state is saved, no dialog appears and no callback
        // runs.
        if (activity.isFinishing() || fragmentManager.isStateSaved()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ai_generate_no_credit_title)
                .setItems(new CharSequence[]{activity.getString(R.string.ai_generate_watch_ad),
                        activity.getString(R.string.ai_generate_go_pro)}, (dialog, which) -> {
                    // The indexes follow the order of the item array above.
                    if (which == 1) {
                        onBilling.run();
                    } else if (Appodeal.canShow(Appodeal.REWARDED_VIDEO)
                            && Appodeal.show(activity, Appodeal.REWARDED_VIDEO)) {
                        // Runs as soon as Appodeal.show returns true, without waiting for the ad
                        // to end.
                        onCreditGranted.run();
                    } else {
                        // Reached both when no rewarded video is ready and when show refuses to
                        // display it.
                        listener.onAdUnavailable();
                    }
                })
                .show();
    }
}
