package com.appodeal.ads;

import android.app.Activity;

/** Stand-in for the Appodeal ads SDK (not served by the registry): no ad network here, so no ad is ever ready. */
public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;

    private Appodeal() {
    }

    /**
     * Always false here. The SDK says true once an ad loads.
     */
    public static boolean canShow(int adType) {
        return false;
    }

    public static boolean show(Activity activity, int adType) {
        return false;
    }
}
