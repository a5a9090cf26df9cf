package com.talrovan.magiceraser.services;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.talrovan.magiceraser.models.TaskId;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.UuidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Uploads the photo to the inpaint gateway and answers with the id it is kept under there. The body is the one
 * UploadRequest sends (4 size bytes, then a JPEG), with the photo scaled down to maxSide.
 */
public class UploadTask extends BaseRequest<TaskId> {
    private final Object lock = new Object();
    private Response.Listener<TaskId> listener;
    private final byte[] requestBody;

    public UploadTask(Bitmap bitmap, int maxSide, int imageQuality,
                      Response.Listener<TaskId> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://gateway.inpaint-service.example/upload_v1", errorListener);
        this.listener = listener;

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            s.write((bitmap.getHeight() >> 8));
            s.write((bitmap.getWidth() >> 8));
            s.write(bitmap.getHeight() & 0xFF);
            s.write(bitmap.getWidth() & 0xFF);
            s.write(ImageUtil.convertBitmapToBytes(ImageUtil.scaleDownToFit(bitmap, maxSide), imageQuality));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.requestBody = s.toByteArray();
    }

    @Override
    protected Response<TaskId> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new TaskId(UuidUtil.fromBytes(response.data).toString()), null);
    }

    @Override
    protected void deliverResponse(TaskId response) {
        Response.Listener<TaskId> l;
        synchronized (lock) {
            l = listener;
        }
        if (l != null) l.onResponse(response);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }
}
