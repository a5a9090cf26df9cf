/*
 * Handles the result of one AI generation for AiGenerateFragment. A returned bitmap is written to
 * the cache as PNG. On success, the prompt text is stored in the persistent history and at the
 * front of the fragment's in-memory list, and the result screen opens. Failures end the loading
 * state and show a toast chosen by the error.
 */
package app.generate;

import android.graphics.Bitmap;
import android.net.Uri;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.GenerateError;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.services.AiStyleService;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.PromptHistoryStore;
import com.talrovan.magiceraser.utils.ToastUtil;

import java.io.IOException;

/**
 * The answer to one generation: the image is saved to the cache, the prompt goes into the history and the
 * result screen opens; a refusal or failure is told with a message.
 */
class GenerateCallback implements AiStyleService.GenerateCallback {
    private final AiGenerateFragment fragment;
    private final GenerateParams params;

    GenerateCallback(AiGenerateFragment fragment, GenerateParams params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void onImage(Bitmap bitmap) {
        // The fragment may have been detached while generation ran. In that case the image is
        // dropped and nothing is saved.
        if (!fragment.isAdded()) return;
        ImageUtil.saveToCacheAsync(bitmap, Bitmap.CompressFormat.PNG, new ImageUtil.SaveCallback() {
            @Override
            public void onSuccess(Uri uri) {
                // Loading is hidden before the second isAdded check, so the spinner is cleared
                // even when the rest is skipped.
                fragment.hideLoading();
                if (!fragment.isAdded()) return;
                PromptHistoryStore.Entry entry = new PromptHistoryStore.Entry(
                        fragment.promptInput.getText().toString(), fragment.currentTimestamp());
                PromptHistoryStore.add(fragment.context, entry);
                // The new entry goes in at index 0, which keeps the in-memory list newest first.
                fragment.promptHistory.add(0, entry);
                // Full alpha shows the history button as active now that the list has at least one
                // entry.
                fragment.historyButton.setAlpha(1f);
                fragment.launchResultActivity(uri, params);
            }

            @Override
            public void onFailure(IOException e) {
                fragment.hideLoading();
                ToastUtil.show(R.string.ai_generate_error_unknown);
            }
        });
    }

    @Override
    public void onFailure(GenerateError error) {
        fragment.hideLoading();
        // NON_SAFE_PROMPT and NON_SAFE_IMAGE get their own messages. Any other error falls back to
        // the unknown-error toast.
        if (error == GenerateError.NON_SAFE_PROMPT) {
            ToastUtil.show(R.string.ai_generate_error_non_safe_prompt);
        } else if (error == GenerateError.NON_SAFE_IMAGE) {
            ToastUtil.show(R.string.ai_generate_error_non_safe_image);
        } else {
            ToastUtil.show(R.string.ai_generate_error_unknown);
        }
    }
}
