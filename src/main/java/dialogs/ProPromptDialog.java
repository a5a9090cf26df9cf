/*
 * Each show builds a new AlertDialog. It reports true for the try button, and false for the cancel
 * button or for a cancel by back press or outside tap.
 */
package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;

/** Offers to try the pro quality; the answer goes to the listener. */
public class ProPromptDialog {
    public interface ProPromptListener {
        void onAnswer(boolean accepted);
    }

    private final Activity activity;
    /**
     * It must not be null, because every answer path calls it without a check.
     */
    private final ProPromptListener listener;

    public ProPromptDialog(Activity activity, ProPromptListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pro_prompt_title)
                .setMessage(R.string.pro_prompt_message)
                .setPositiveButton(R.string.pro_prompt_try, (d, w) -> listener.onAnswer(true))
                .setNegativeButton(R.string.cancel, (d, w) -> listener.onAnswer(false))
                .setOnCancelListener(d -> listener.onAnswer(false))
                .show();
    }
}
