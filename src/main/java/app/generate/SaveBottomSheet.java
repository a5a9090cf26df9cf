/*
 * Writes a bitmap to the gallery and then shows this sheet with the saved image and a share
 * action. saveAndShow does the write and, once it succeeds, builds the sheet through newInstance.
 * The sheet reads the URI and MIME type back from its arguments to fill the preview and the share
 * intent.
 */
package app.generate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.ToastUtil;

/** Shows the image just saved to the gallery and offers to share it. */
public class SaveBottomSheet extends BottomSheetDialogFragment {

    /**
     * The source argument is stored but is not read by anything in this class.
     */
    public static SaveBottomSheet newInstance(Uri uri, String mimeType, String source) {
        SaveBottomSheet sheet = new SaveBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("mime_type", mimeType);
        args.putString("source", source);
        sheet.setArguments(args);
        return sheet;
    }

    /** Writes the image to the gallery and shows the sheet for it; no image, or a failed write, shows errorRes. */
    public static void saveAndShow(FragmentActivity activity, Bitmap image, Bitmap.CompressFormat format, int errorRes) {
        if (image == null) {
            ToastUtil.showErrorToast(errorRes);
            return;
        }
        ImageUtil.saveToGalleryAsync(image, format, new ImageUtil.SaveUriCallback() {
            @Override
            public void onSuccess(Uri uri) {
                FragmentManager manager = activity.getSupportFragmentManager();
                // Showing after the manager has saved its state would throw. The tag check keeps
                // two saves that finish close together from stacking two sheets.
                if (manager.isStateSaved() || manager.findFragmentByTag("SaveBottomSheet") != null) return;
                // JPEG maps to image/jpeg. Every other format is labelled image/png.
                String mimeType = format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png";
                // The source recorded is the calling activity's simple class name.
                newInstance(uri, mimeType, activity.getClass().getSimpleName()).show(manager, "SaveBottomSheet");
            }

            @Override
            public void onError(Exception e) {
                ToastUtil.showErrorToast(errorRes);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        return inflater.inflate(R.layout.sheet_save, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        // The same URI feeds both the preview and the share intent.
        Uri uri = requireArguments().getParcelable("uri");
        ((ImageView) view.findViewById(R.id.iv_saved_image)).setImageURI(uri);
        view.findViewById(R.id.tv_share).setOnClickListener(v -> {
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI of the
            // saved image.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(requireArguments().getString("mime_type"))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick the target app every time, with the sheet's share
            // string as its title.
            startActivity(Intent.createChooser(share, getString(R.string.save_sheet_share)));
        });
    }
}
