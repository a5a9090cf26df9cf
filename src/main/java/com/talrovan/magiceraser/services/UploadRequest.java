package com.talrovan.magiceraser.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import android.graphics.Bitmap;

import com.talrovan.magiceraser.models.TaskId;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.UuidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UploadRequest extends BaseRequest<TaskId> {
    private final Object lock = new Object();
    private Response.Listener listener;

    private final byte[] requestBody;

    public UploadRequest(
            Bitmap bitmap, String userType, int imageQuality,
            Response.Listener listener,
            Response.ErrorListener errorListener
    ) {
        super(Request.Method.POST, "https://cutout.example/upload_v1?user_type=" + userType, errorListener);
        this.listener = listener;

        var s = new ByteArrayOutputStream();
        try {
            s.write((bitmap.getHeight() >> 8));
            s.write((bitmap.getWidth() >> 8));
            s.write(bitmap.getHeight() & 0xFF);
            s.write(bitmap.getWidth() & 0xFF);

            var resizedBitmap = ImageUtil.scaleDownToFit(bitmap, 2048);
            var imageBytes = ImageUtil.convertBitmapToBytes(resizedBitmap, imageQuality);
            s.write(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.requestBody = s.toByteArray();
    }

    @Override
    protected Response<TaskId> parseNetworkResponse(NetworkResponse response) {
        var taskId = UuidUtil.fromBytes(response.data);
        return Response.success(new TaskId(taskId.toString()), null);
    }

    @Override
    protected void deliverResponse(TaskId response) {
        Response.Listener listener;
        synchronized (lock) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }
}
