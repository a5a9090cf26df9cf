/*
 * Builds the whole POST body once in the constructor: a 4-byte size header, then the JPEG.
 * parseNetworkResponse splits the answer into an image id and a mask bitmap. Volley then passes
 * the result to deliverResponse, which forwards it to the listener.
 */
package com.talrovan.magiceraser.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import com.talrovan.magiceraser.models.CutoutResult;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.UuidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Asks the cutout service for the foreground mask of a photo. Body as UploadRequest's (size header, then the
 * JPEG); the answer is the image id (16 bytes) followed by the mask as a PNG whose alpha is the foreground.
 */
public class CutoutJob extends BaseRequest<CutoutResult> {
    private final Response.Listener<CutoutResult> listener;
    private final byte[] body;

    public CutoutJob(Bitmap bitmap, String userType, int quality,
                     Response.Listener<CutoutResult> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "https://cutout.example/cutout_v1?user_type=" + userType, errorListener);
        this.listener = listener;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            // The header is the high byte of the height, then of the width, then the two low
            // bytes. For example, a 1080×1920 bitmap gives 0x07, 0x04, 0x80, 0x38. write(int)
            // keeps only the low 8 bits, so each side must fit in 16 bits.
            s.write(bitmap.getHeight() >> 8);
            s.write(bitmap.getWidth() >> 8);
            s.write(bitmap.getHeight() & 0xFF);
            s.write(bitmap.getWidth() & 0xFF);
            // The JPEG bytes come from ImageUtil at the quality the caller passed.
            s.write(ImageUtil.convertBitmapToBytes(bitmap, quality));
        } catch (IOException e) {
            // write(byte[]) declares a checked IOException, which is rethrown here as an unchecked
            // one.
            throw new IllegalArgumentException(e);
        }
        // The body is stored once, so a retried request sends the same bytes again.
        body = s.toByteArray();
    }

    @Override
    protected Response<CutoutResult> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        // The first 16 bytes are the id and the rest is the PNG. An answer of 16 bytes or fewer,
        // or one that cannot be decoded, leaves mask null.
        Bitmap mask = data.length > 16 ? BitmapFactory.decodeByteArray(data, 16, data.length - 16) : null;
        if (mask == null) return Response.error(new ParseError(response));
        // A null cache entry means Volley does not cache this response.
        return Response.success(new CutoutResult(mask, UuidUtil.fromBytes(data).toString()), null);
    }

    @Override
    protected void deliverResponse(CutoutResult response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
