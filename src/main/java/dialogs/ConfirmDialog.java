/*
 * Each call to show builds a new AlertDialog with the discard message. Confirm calls onConfirm and
 * cancel does nothing itself. onDismiss runs whenever the dialog closes, after either button too,
 * so a confirm reports both.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.talrovan.magiceraser.R;

/** Asks the user to confirm leaving the editor without its edits; reports the choice to the listener. */
public class ConfirmDialog {

    public interface Listener {
        void onDismiss();

        void onConfirm();
    }

    private final Activity activity;
    private Listener listener;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public ConfirmDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.photo_editor_discard_message)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // The listener is optional; without one, the buttons only close the dialog.
                    if (listener != null) listener.onConfirm();
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(d -> {
                    if (listener != null) listener.onDismiss();
                })
                .show();
    }
}
