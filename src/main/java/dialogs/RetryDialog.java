/*
 * Shows a non-cancelable alert and reports the button the user pressed to the listener as a
 * RetryChoice. The activity and listener are fixed at construction, and each show call builds a
 * new dialog.
 */
package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;

/** Tells that a request failed and asks whether to try again. */
public class RetryDialog {
    public enum RetryChoice {RETRY, CANCEL}

    public interface RetryListener {
        void onChoice(RetryChoice choice);
    }

    private final Activity activity;
    private final RetryListener listener;

    public RetryDialog(Activity activity, RetryListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // closes only through the two buttons, and each button notifies the listener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.retry_dialog_title)
                .setMessage(R.string.retry_dialog_message)
                .setPositiveButton(R.string.retry_dialog_retry, (d, w) -> listener.onChoice(RetryChoice.RETRY))
                .setNegativeButton(R.string.cancel, (d, w) -> listener.onChoice(RetryChoice.CANCEL))
                .setCancelable(false)
                .show();
    }
}
