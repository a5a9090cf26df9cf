package com.talrovan.magiceraser.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/** "Yes" on the storage rationale: asks for the permission to save (request code 1). */
public class PermissionRequestListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public PermissionRequestListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity's permission result callback must check for request code 1. Which button
        // was pressed is not looked at.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
}
