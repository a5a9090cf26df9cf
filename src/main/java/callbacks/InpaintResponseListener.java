/*
 * When an inpaint request succeeds, puts the returned bitmap on ToolsActivity's canvas, records it
 * with the canvas mask as a new history step, swaps the process label for the save label and ends
 * processing.
 */
package callbacks;

import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.Response;
import com.talrovan.magiceraser.activities.ToolsActivity;
import com.talrovan.magiceraser.models.HistoryItem;
import com.talrovan.magiceraser.models.InpaintResult;

/** Puts the inpainted photo on ToolsActivity's canvas with a fresh mask, as a new undo step. */
public class InpaintResponseListener implements Response.Listener<InpaintResult> {
    private final ToolsActivity activity;

    public InpaintResponseListener(ToolsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(InpaintResult result) {
        Bitmap image = result.getBitmap();
        // The bitmap is keyed to the server's image id in imageKeys.
        activity.imageKeys.put(image, result.getImageId());
        activity.doodleCanvas.setImageBitmap(image);
        // createMaskBuffers runs after setImageBitmap and before getMaskBitmap, so the history
        // entry takes the mask built for the new image.
        activity.doodleCanvas.createMaskBuffers();
        activity.doodleCanvas.invalidate();
        activity.history.push(new HistoryItem(image, Bitmap.createBitmap(activity.doodleCanvas.getMaskBitmap())));
        activity.processText.setVisibility(View.GONE);
        activity.saveText.setVisibility(View.VISIBLE);
        activity.updateHistoryButtons();
        activity.pendingAction = ToolsActivity.DEFAULT_ZERO;
        ToolsActivity.stopProcessing(activity);
    }
}
