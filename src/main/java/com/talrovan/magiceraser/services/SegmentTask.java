package com.talrovan.magiceraser.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.talrovan.magiceraser.models.SegmentResult;
import com.talrovan.magiceraser.utils.UuidUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * Asks the inpaint gateway for the objects at the tapped points of an uploaded photo.
 * Body: the photo's 16-byte id, the photo's width and height on the canvas, the number of points and each
 * point (x, y) in canvas photo pixels, all as 4-byte big-endian ints. Answer: a PNG whose alpha covers the
 * objects; it is scaled to the photo's size and kept as an ALPHA_8 mask.
 */
public class SegmentTask extends BaseRequest<SegmentResult> {
    private final Object lock = new Object();
    private Response.Listener<SegmentResult> listener;
    private final int width;
    private final int height;
    private final byte[] requestBody;

    public SegmentTask(String imageId, Bitmap bitmap, List regions,
                       Response.Listener<SegmentResult> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://gateway.inpaint-service.example/segment_v1", errorListener);
        this.listener = listener;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        // The size is 16 for the id, plus 12 for width, height and count, plus 8 per point. For
        // example, 3 points give 52 bytes.
        ByteBuffer body = ByteBuffer.allocate(16 + 12 + 8 * regions.size());
        // imageId must be a UUID string; anything else throws IllegalArgumentException.
        body.put(UuidUtil.toBytes(UUID.fromString(imageId)));
        body.putInt(width).putInt(height).putInt(regions.size());
        for (Object region : regions) {
            // Every element must be a Point; anything else throws ClassCastException here.
            Point p = (Point) region;
            body.putInt(p.x).putInt(p.y);
        }
        this.requestBody = body.array();
    }

    @Override
    protected Response<SegmentResult> parseNetworkResponse(NetworkResponse response) {
        Bitmap decoded = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
        if (decoded == null) return Response.error(new ParseError(response));
        // Scaled unfiltered to the photo's size so the mask lines up with the photo pixel for
        // pixel.
        Bitmap mask = Bitmap.createScaledBitmap(decoded, width, height, false).extractAlpha();
        return Response.success(new SegmentResult(mask), null);
    }

    @Override
    protected void deliverResponse(SegmentResult response) {
        Response.Listener<SegmentResult> l;
        // The listener is read under the lock, so a response arriving after cancel() reaches no
        // one.
        synchronized (lock) {
            l = listener;
        }
        if (l != null) l.onResponse(response);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            // Cleared under the same lock that deliverResponse reads it with.
            listener = null;
        }
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }
}
