package dialogs;

import android.app.Activity;

/** Asks before leaving a screen whose work would be lost; leaves (finishes the activity) on confirm. */
public class BackDialog extends ConfirmDialog {

    public BackDialog(Activity activity) {
        super(activity);
        // Only onConfirm finishes the activity; a plain dismissal leaves the user on the screen.
        setListener(new Listener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onConfirm() {
                activity.finish();
            }
        });
    }
}
