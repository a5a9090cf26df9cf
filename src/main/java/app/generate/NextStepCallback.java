package app.generate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.ToastUtil;

import java.io.IOException;

/**
 * "Next" on the remove screen: once the result is written, it goes on to the save step (request code 1 of
 * RemoveFragment.onRequestPermissionsResult), asking for storage permission first where the system needs it.
 */
public class NextStepCallback implements ImageUtil.SaveCallback {
    /**
     * The same array is used for the request and for the direct result call.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final RemoveFragment fragment;

    public NextStepCallback(RemoveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Uri uri) {
        if (!fragment.isAdded()) return;
        // Write permission is only asked for up to Android 9 (API 28). Later versions go straight
        // on.
        boolean needPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(fragment.requireContext(), STORAGE[0])
                != PackageManager.PERMISSION_GRANTED;
        if (needPermission) {
            fragment.requestPermissions(STORAGE, 1);
        } else {
            // When permission is already granted, a granted result is fed to the same handler, so
            // both paths continue there with request code 1.
            fragment.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Override
    public void onFailure(IOException e) {
        ToastUtil.showErrorToast(R.string.remove_save_failed);
    }
}
