/*
 * Singleton that loads template groups by handing the request to FrameTemplateService and adapting
 * its callback: onGroups is passed on as onSuccess, and onError is passed on unchanged. It holds
 * no state of its own, so each load call goes straight to the service, and when and on which
 * thread the callback runs is up to the service.
 */
package templates;

import android.content.Context;

import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.services.FrameTemplateService;

import java.util.List;

/** The home screen's template groups: the same groups that FrameTemplateService loads and caches. */
public final class TemplateStore {
    private static final TemplateStore INSTANCE = new TemplateStore();

    public interface TemplateStoreCallback {
        void onSuccess(List<FrameTemplateGroup> groups);

        void onError(Exception exception);
    }

    private TemplateStore() {
    }

    public static TemplateStore getInstance() {
        return INSTANCE;
    }

    public void load(Context context, TemplateStoreCallback callback) {
        FrameTemplateService.load(context, new FrameTemplateService.FrameTemplateCallback() {
            @Override
            public void onGroups(List<FrameTemplateGroup> groups) {
                callback.onSuccess(groups);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }
}
