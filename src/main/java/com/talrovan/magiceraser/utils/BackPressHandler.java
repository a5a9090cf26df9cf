package com.talrovan.magiceraser.utils;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.ToolsActivity;

/** Back on ToolsActivity: leaves at once when nothing was changed, otherwise asks before the changes are lost. */
public final class BackPressHandler {
    private BackPressHandler() {
    }

    public static void handle(ToolsActivity activity) {
        // No history, or nothing to undo, counts as unchanged, so the screen closes without
        // asking.
        if (activity.history == null || !activity.history.canUndo()) {
            activity.finish();
            return;
        }
        // Only yes finishes the screen; no leaves it open with its changes.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.discard_changes)
                .setPositiveButton(android.R.string.yes, (d, w) -> activity.finish())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
