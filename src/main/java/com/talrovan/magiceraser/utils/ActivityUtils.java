/*
 * Checks and asks for the runtime permissions to read photos and to post notifications, choosing
 * the permission by API level. The user's answer comes back in the activity's
 * onRequestPermissionsResult under the request codes declared here.
 */
package com.talrovan.magiceraser.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permissions that the screens ask for. */
public final class ActivityUtils {
    private static final int REQUEST_NOTIFICATIONS = 1001;
    /**
     * Public so that a screen can match the media answer in its permission result.
     */
    public static final int REQUEST_MEDIA = 1002;

    private ActivityUtils() {
    }

    /** True when the photos may be read; otherwise asks for the permission (answer in REQUEST_MEDIA) and returns false. */
    public static boolean checkPermission(Activity activity) {
        // From API 33 (TIRAMISU), reading images needs READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_MEDIA);
        return false;
    }

    public static void requestNotificationPermission(Activity activity) {
        // Below API 33 notifications need no runtime grant, so nothing is asked then. Nothing is
        // asked either when the permission is already granted, and the caller is not told the
        // outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }
}
