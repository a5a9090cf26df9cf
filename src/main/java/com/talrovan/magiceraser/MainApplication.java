package com.talrovan.magiceraser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talrovan.magiceraser.utils.AppContext;

/** The app-wide Application: its context is reached through {@link AppContext}. */
public class MainApplication extends Application {
    public SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        preferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }
}
