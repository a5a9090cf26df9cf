/*
 * Builds its views in onCreate from the layout, with the title and message given to the
 * constructor and the button texts set by the setters. The setters therefore have to be called
 * before the dialog is first shown. A button press dismisses the dialog and then reports its
 * action. A cancel by back press or outside touch reports CANCEL through the cancel listener.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.talrovan.magiceraser.R;

/**
 * The sign-in error dialog: a title, a message, a "contact support" button (negative) and a button that
 * retries or cancels (positive, by its text). Each choice is reported to the listener as an {@link Action}.
 */
public class AuthErrorDialog extends Dialog {
    public enum Action {
        CANCEL,
        CONTACT_SUPPORT,
        RETRY
    }

    public interface Listener {
        void onAction(Action action);
    }

    private final String title;
    private final String message;
    private final Listener listener;
    /**
     * By default the negative button reads as support and the positive one as cancel.
     */
    private int negativeText = R.string.auth_support_button;
    private int positiveText = R.string.cancel_button;

    public AuthErrorDialog(Activity activity, boolean cancelable, String title, String message, Listener listener) {
        super(activity);
        this.title = title;
        this.message = message;
        this.listener = listener;
        setCancelable(cancelable);
        // Dismissing through a button is not a cancel, so a button press is reported only once.
        setOnCancelListener(d -> listener.onAction(Action.CANCEL));
    }

    public void setNegativeText(int resId) {
        negativeText = resId;
    }

    public void setPositiveText(int resId) {
        positiveText = resId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auth_error);
        ((TextView) findViewById(R.id.auth_error_title)).setText(title);
        ((TextView) findViewById(R.id.auth_error_message)).setText(message);
        Button negative = findViewById(R.id.auth_error_negative);
        negative.setText(negativeText);
        negative.setOnClickListener(v -> choose(Action.CONTACT_SUPPORT));
        Button positive = findViewById(R.id.auth_error_positive);
        positive.setText(positiveText);
        // The action follows the text: only the retry string gives RETRY, and any other text,
        // including the default, gives CANCEL.
        positive.setOnClickListener(v -> choose(positiveText == R.string.auth_retry_button ? Action.RETRY : Action.CANCEL));
    }

    private void choose(Action action) {
        // The dialog is closed before the listener runs.
        dismiss();
        listener.onAction(action);
    }
}
