/*
 * A lazily created singleton around the system Vibrator taken from AppContext. tick plays one
 * short pulse and silently does nothing without a vibrator.
 */
package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** The short haptic tick given when a layer snaps to a guide. */
public final class HapticHelper {
    private static HapticHelper instance;
    private final Vibrator vibrator;

    private HapticHelper(Context context) {
        // If AppContext has no application when the singleton is first made, the vibrator stays
        // null for the singleton's lifetime.
        vibrator = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized HapticHelper getInstance() {
        if (instance == null) instance = new HapticHelper(AppContext.get());
        return instance;
    }

    public void tick() {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // API 29 and above uses the predefined tick, API 26–28 uses a 10 ms one-shot, and older
        // versions get nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
