package com.talrovan.magiceraser.services;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.talrovan.magiceraser.models.TaskId;
import com.talrovan.magiceraser.utils.ImageUtil;

/** The remove screens' upload: UploadRequest with the photo first scaled down to maxSide. */
public class UploadTask extends UploadRequest {

    public UploadTask(Bitmap bitmap, int maxSide, int imageQuality,
                      Response.Listener<TaskId> listener, Response.ErrorListener errorListener) {
        // The photo is scaled down before it is handed on. The user type sent is always free.
        super(ImageUtil.scaleDownToFit(bitmap, maxSide), "free", imageQuality, listener, errorListener);
    }
}
