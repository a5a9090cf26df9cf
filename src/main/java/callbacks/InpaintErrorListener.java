/*
 * When an inpaint request fails, shows the request-error toast, clears ToolsActivity's pending
 * action and stops its processing state.
 */
package callbacks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.ToolsActivity;
import com.talrovan.magiceraser.utils.ToastUtil;

/** A failed removal on ToolsActivity: tells the user and stops the progress pulse. */
public class InpaintErrorListener implements Response.ErrorListener {
    private final ToolsActivity activity;

    public InpaintErrorListener(ToolsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ToastUtil.showErrorToast(R.string.request_error);
        // pendingAction goes back to DEFAULT_ZERO, as it does on success, so a failed request
        // leaves no action marked pending.
        activity.pendingAction = ToolsActivity.DEFAULT_ZERO;
        ToolsActivity.stopProcessing(activity);
    }
}
