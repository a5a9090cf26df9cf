package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** A string resource in a given language, whatever the app's language is. */
public final class StringResolver {
    private StringResolver() {
    }

    public static String resolve(Context context, int resId, Locale locale) {
        // The configuration is a copy, so the app's own keeps its locale. Each call builds a fresh
        // context.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getString(resId);
    }
}
