package cutout;

import com.android.volley.Response;
import com.talrovan.magiceraser.activities.BGCutoutActivity;
import com.talrovan.magiceraser.models.TaskId;

/** The photo is on the server again: keep its new id and go on with the hint cut-out. */
public final class ReuploadSuccessListener implements Response.Listener<TaskId> {
    private final BGCutoutActivity activity;

    public ReuploadSuccessListener(BGCutoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(TaskId response) {
        // The new id must be set before startCutout, since the segment request reads
        // activity.imageId.
        activity.imageId = response.getId();
        activity.startPulseAnimation();
        activity.startCutout();
    }
}
