package app.generate;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.ImageSourcePicker;
import com.talrovan.magiceraser.utils.ToastUtil;

/** Tells the generate screen's user when the rewarded ad for a free generation cannot be shown. */
class ImageSourceListener implements ImageSourcePicker.Listener {
    private final AiGenerateFragment fragment;

    ImageSourceListener(AiGenerateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdUnavailable() {
        // The message is skipped once the fragment is no longer attached, for example after the
        // user has left the screen.
        if (fragment.isAdded()) ToastUtil.show(R.string.ai_generate_ad_unavailable);
    }
}
