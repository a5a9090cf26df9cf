/*
 * Shows the photo's foreground under its mask in an AlertDialog and reports the user's choice to a
 * CutoutEditorListener. newInstance packs the URIs and mode into the fragment's arguments.
 * onCreateDialog reads them back, loads both bitmaps to build the preview, and records the photo's
 * size. Apply and Cancel call the listener only if one was set through setListener.
 */
package app.generate;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.BitmapComposer;
import com.talrovan.magiceraser.utils.ImageUtil;

/**
 * The cutout review dialog: shows the photo's foreground under the stored mask and hands the mask back
 * on Apply (the mask-brush editor itself is not in this code base), or reports Cancel.
 */
public class CutoutDialog extends DialogFragment {

    public enum CutoutEditMode {CREATE_NEW, OVERWRITE}

    public interface CutoutEditorListener {
        void onCutoutApplied(Uri originalImageUri, Uri originalMaskUri, Uri newMaskUri,
                             Uri processedImageUri, int targetWidth, int targetHeight);

        void onCancel();
    }

    private CutoutEditorListener listener;

    /**
     * The mode is stored by its enum name, so a reader must turn it back with
     * CutoutEditMode.valueOf.
     */
    public static CutoutDialog newInstance(Uri maskUri, Uri orgUri, @Nullable String imageId, CutoutEditMode mode) {
        CutoutDialog dialog = new CutoutDialog();
        Bundle args = new Bundle();
        args.putParcelable("mask_uri", maskUri);
        args.putParcelable("org_uri", orgUri);
        args.putString("image_id", imageId);
        args.putString("mode", mode.name());
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(CutoutEditorListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Uri maskUri = requireArguments().getParcelable("mask_uri");
        Uri orgUri = requireArguments().getParcelable("org_uri");
        ImageView preview = new ImageView(requireContext());
        // The size is kept in an array so the button lambda below can read what the try block
        // fills in. It stays 0 by 0 if loading fails.
        int[] size = new int[2];
        // Any failure to load or compose the bitmaps is swallowed. The dialog then opens with an
        // empty preview and a size of 0 by 0.
        try {
            Bitmap org = ImageUtil.loadBitmap(orgUri);
            size[0] = org.getWidth();
            size[1] = org.getHeight();
            preview.setImageBitmap(BitmapComposer.compose(requireContext(), org, ImageUtil.loadBitmap(maskUri)));
        } catch (Exception ignored) {
        }
        return new AlertDialog.Builder(requireContext())
                .setView(preview)
                .setPositiveButton(R.string.cutout_apply, (d, w) -> {
                    // Apply passes the stored mask URI as both the original and the new mask, and
                    // the photo URI as both the original and the processed image. It also passes
                    // the photo's loaded size.
                    if (listener != null) listener.onCutoutApplied(orgUri, maskUri, maskUri, orgUri, size[0], size[1]);
                })
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }
}
