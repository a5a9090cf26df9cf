/*
 * Builds a POST to one of two inpaint endpoints and parses the binary reply into an InpaintResult.
 * The request body is the session UUID as bytes followed by the encoded mask. The reply holds a
 * 16-byte request id, then a capture image and an output image, each prefixed with its length;
 * both images are composited onto the source bitmap. cancel clears the listener under a lock so a
 * late delivery is dropped.
 */
package com.talrovan.magiceraser.services;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.talrovan.magiceraser.models.InpaintResult;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.MaskUtil;
import com.talrovan.magiceraser.utils.UuidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class InpaintRequest extends BaseRequest {
    private final Bitmap sourceImage;
    private final Bitmap maskImage;
    private Response.Listener listener;
    private final Object lock = new Object();
    private final byte[] body;

    public InpaintRequest(String sessionToken, Bitmap sourceImage, Bitmap maskImage, boolean isDetailMode, Response.Listener<InpaintResult> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://gateway.inpaint-service.example/" + (isDetailMode ? "inpaint_pro_v7" : "inpaint_v7"), errorListener);
        this.sourceImage = sourceImage;
        this.maskImage = maskImage;
        this.listener = listener;

        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        // sessionToken must be in UUID form; UUID.fromString throws IllegalArgumentException
        // otherwise, before any body is built.
        UUID uuid = UUID.fromString(sessionToken);
        try {
            // write UUID
            bytesStream.write(UuidUtil.toBytes(uuid));

            // write mask image
            byte[] maskData = MaskUtil.encodeMask(this.maskImage);

            bytesStream.write(maskData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.body = bytesStream.toByteArray();
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Extract UUID
        UUID requestId = UuidUtil.fromBytes(Arrays.copyOfRange(response.data, 0, 16));

        byte[] responseData = Arrays.copyOfRange(response.data, 16, response.data.length);

        // Parse captured image
        int index = 0;
        // Big-endian 32-bit length, e.g. bytes 00 00 01 F4 give 500.
        int mask_size = (0xFF & responseData[index]) << 24 |
                (0xFF & responseData[index + 1]) << 16 |
                (0xFF & responseData[index + 2]) << 8 |
                (0xFF & responseData[index + 3]);
        index += 4;
        // Arguments are evaluated left to right, so the copy spans the old index to index plus
        // length, and index is left at the next length prefix.
        Bitmap captureBitmap = ImageUtil.convertBytesToBitmap(Arrays.copyOfRange(responseData, index, index += mask_size));

        // Parse output image
        mask_size = (0xFF & responseData[index]) << 24 |
                (0xFF & responseData[index + 1]) << 16 |
                (0xFF & responseData[index + 2]) << 8 |
                (0xFF & responseData[index + 3]);
        index += 4;
        Bitmap outputBitmap = ImageUtil.convertBytesToBitmap(Arrays.copyOfRange(responseData, index, index += mask_size));

        // Combine the source image with the returned images
        Bitmap resultBitmap = MaskUtil.compose(sourceImage, outputBitmap, captureBitmap);

        return Response.success(new InpaintResult(requestId.toString(), resultBitmap), null);
    }

    protected void notifyResult(InpaintResult result) {
        Response.Listener _listener;
        // The listener is read under the lock but invoked outside it: a racing cancel either
        // clears it first, dropping the result, or lets this single call through.
        synchronized (lock) {
            _listener = listener;
        }

        if (_listener != null) {
            _listener.onResponse(result);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        final InpaintResult result = (InpaintResult) response;

        notifyResult(result);
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
