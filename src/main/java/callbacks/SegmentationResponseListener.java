package callbacks;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.talrovan.magiceraser.activities.ToolsActivity;
import com.talrovan.magiceraser.models.SegmentResult;

/** The object found at ToolsActivity's tap becomes its mask layer and is added where it covers the tap. */
public class SegmentationResponseListener implements Response.Listener<SegmentResult> {
    private final ToolsActivity activity;

    public SegmentationResponseListener(ToolsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(SegmentResult result) {
        // Only the returned mask is kept; earlier layers are replaced. Layers are set and
        // processing stopped before applyTapSelection runs.
        activity.maskLayers = new Bitmap[]{result.getMask()};
        activity.pendingAction = ToolsActivity.DEFAULT_ZERO;
        ToolsActivity.stopProcessing(activity);
        ToolsActivity.applyTapSelection(activity);
    }
}
