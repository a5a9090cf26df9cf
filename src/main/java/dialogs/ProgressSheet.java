/*
 * Configured through the chained setters before it is shown, since onCreateView reads the preview
 * bitmap and the anchor height once. restartProgress, stopProgress and showFailure only update
 * views, so they do nothing before the view exists. showResult swaps in the result, sets
 * resultShown, and on a later main-loop turn calls onLaidOut and dismisses the sheet. That flag
 * keeps onDismiss from reporting onDismissed for a dismissal that follows a shown result.
 */
package dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.R;

/**
 * The background removal's progress: the photo with a spinner while the server works, then the cut-out. Once the
 * result is shown it tells the listener (onLaidOut) and steps aside; closed by the user before that, it reports
 * onDismissed.
 */
public class ProgressSheet extends BottomSheetDialogFragment {
    public interface ProgressListener {
        void onDismissed();

        void onLaidOut();
    }

    private Bitmap previewBitmap;
    private View anchorView;
    private ProgressListener listener;
    private ImageView preview;
    private ProgressBar progress;
    private TextView status;
    /**
     * Set only by showResult; it tells a closing that follows a shown result from one by the user
     * before it.
     */
    private boolean resultShown;

    public static ProgressSheet newInstance() {
        return new ProgressSheet();
    }

    public ProgressSheet setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
        return this;
    }

    /** The view the preview takes its height from. */
    public ProgressSheet setAnchorView(View view) {
        anchorView = view;
        return this;
    }

    public ProgressSheet setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        preview = new ImageView(requireContext());
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(previewBitmap);
        // The anchor's height is used only once it has been laid out, that is when it is above 0;
        // otherwise the preview wraps its content.
        int height = anchorView != null && anchorView.getHeight() > 0
                ? anchorView.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        progress = new ProgressBar(requireContext());
        root.addView(progress);
        status = new TextView(requireContext());
        status.setText(R.string.bg_home_progress_title);
        root.addView(status);
        return root;
    }

    public void restartProgress() {
        if (progress == null) return;
        progress.setVisibility(View.VISIBLE);
        // Also puts back the status text that showFailure may have replaced.
        status.setText(R.string.bg_home_progress_title);
    }

    public void stopProgress() {
        if (progress != null) progress.setVisibility(View.GONE);
    }

    public void showFailure() {
        stopProgress();
        if (status != null) status.setText(R.string.bg_home_progress_failed);
    }

    public void showResult(Bitmap result) {
        stopProgress();
        // Without a view, showResult returns before marking the result shown, so a later dismissal
        // still reports onDismissed.
        if (preview == null) return;
        // A null result keeps the photo in the preview but still counts as shown.
        if (result != null) preview.setImageBitmap(result);
        resultShown = true;
        // Posted rather than run at once, so the listener and the dismissal happen after
        // showResult has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onLaidOut();
            // isAdded skips the dismissal when the fragment was removed between the post and its
            // run. dismissAllowingStateLoss also works after the host has saved its state.
            if (isAdded()) dismissAllowingStateLoss();
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss also runs for the dismissal that showResult starts; the flag keeps that one
        // from being reported as the user's.
        if (!resultShown && listener != null) listener.onDismissed();
    }
}
