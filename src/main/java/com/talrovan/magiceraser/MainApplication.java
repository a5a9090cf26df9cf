package com.talrovan.magiceraser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.ProStatus;

/** The app-wide Application: its context is reached through {@link AppContext}. */
public class MainApplication extends Application {
    public SharedPreferences preferences;
    public final PremiumManager premiumManager = new PremiumManager();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything in onCreate can reach the context through AppContext.
        AppContext.init(this);
        preferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    /** Whether the user has paid, as the billing answer (ProStatus) gives it. */
    public static final class PremiumManager {
        public final LiveData<Boolean> isPremium = new LiveData<Boolean>() {
            @Override
            public Boolean getValue() {
                return ProStatus.isPro();
            }
        };
    }
}
