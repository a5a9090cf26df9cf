package cutout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrovan.magiceraser.activities.BGCutoutActivity;

import dialogs.RetryDialog;

/**
 * A request of the cut-out screen failed: stop the busy pulse and offer to try again. Case 1 (the re-upload)
 * uploads again; case 5 (the hint cut-out) starts the cut-out again.
 */
public final class UploadErrorListener implements Response.ErrorListener {
    private final int which;
    private final BGCutoutActivity activity;
    private final String mode;

    public UploadErrorListener(int which, BGCutoutActivity activity, String mode) {
        this.which = which;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The pulse is stopped even when the screen is closing.
        activity.stopPulseAnimation();
        // No dialog is shown for a closing screen.
        if (activity.isFinishing()) return;
        new RetryDialog(activity, choice -> {
            // Any choice other than RETRY leaves the screen idle.
            if (choice != RetryDialog.RetryChoice.RETRY) return;
            activity.startPulseAnimation();
            // Case 1 uploads again; every other case restarts the cut-out.
            if (which == 1) activity.reuploadImage(mode);
            else activity.startCutout();
        }).show();
    }
}
