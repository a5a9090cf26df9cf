/*
 * Sends an image and a mask in one POST to the expand endpoint and reads back a series of
 * generated images. The constructor prepares the mask, encodes both bitmaps and frames each one as
 * a 4-byte big-endian length followed by its bytes; getBody returns that prebuilt array on every
 * call. parseNetworkResponse reads the reply as the same kind of frames and decodes each one. It
 * composes each decoded image with the original image and the prepared mask, so every ImagePair
 * holds both the raw output and the composed result.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import android.graphics.Bitmap;
import android.util.Log;

import com.talrovan.magiceraser.models.ExpandResponse;
import com.talrovan.magiceraser.models.ImagePair;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.MaskUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ExpandRequest extends BaseRequest<ExpandResponse> {
    private final Object lock = new Object();
    private Response.Listener listener;

    /**
     * Holds the prepared mask rather than the caller's bitmap, because parseNetworkResponse
     * composes results against it.
     */
    private final Bitmap maskBitmap;
    private final Bitmap imageBitmap;

    private final int numImages;
    private final int imageWidth;
    private final int imageHeight;
    private final int maskWidth;
    private final int maskHeight;
    private int imageBytes;
    private int maskBytes;

    private final byte[] requestBody;

    public ExpandRequest(
        Bitmap bitmap, Bitmap maskBitmap,
        int numImages,
        Response.Listener listener,
        Response.ErrorListener errorListener
    ) {
        // numImages travels only as a query parameter; the body carries just the two framed
        // images.
        super(
            Method.POST,
            "https://outpaint.example/expand_v1?num_images=" + numImages,
            errorListener
        );

        this.maskBitmap = MaskUtil.prepareMask(maskBitmap);
        this.imageBitmap = bitmap;
        this.listener = listener;
        this.numImages = numImages;

        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        this.maskWidth = this.maskBitmap.getWidth();
        this.maskHeight = this.maskBitmap.getHeight();

        // Body: [4-byte length][image bytes][4-byte length][mask bytes], big-endian lengths
        var s = new ByteArrayOutputStream();
        try {
            var imageBytes = ImageUtil.convertBitmapToBytes(bitmap, 80);
            this.imageBytes = imageBytes.length;
            // Example: an image encoded to 70,000 bytes (0x00011170) writes 0x00, 0x01, 0x11, 0x70
            // before its bytes. The mask frame below uses the same form.
            s.write((this.imageBytes >> 24) & 0xFF);
            s.write((this.imageBytes >> 16) & 0xFF);
            s.write((this.imageBytes >> 8) & 0xFF);
            s.write(this.imageBytes & 0xFF);
            s.write(imageBytes);

            var maskBytes = MaskUtil.encodeMask(this.maskBitmap);
            this.maskBytes = maskBytes.length;
            s.write((this.maskBytes >> 24) & 0xFF);
            s.write((this.maskBytes >> 16) & 0xFF);
            s.write((this.maskBytes >> 8) & 0xFF);
            s.write(this.maskBytes & 0xFF);
            s.write(maskBytes);
        } catch (IOException e) {
            Log.e("ExpandRequest", "Failed to build expand request body", e);
        }
        // If an IOException stops the writes part way, the body holds only what was written up to
        // that point.
        this.requestBody = s.toByteArray();

        Log.i(
            "ExpandRequest",
            "Created expand request "
                + "url=" + getUrl()
                + " method=POST"
                + " numImages=" + numImages
                + " imageSize=" + imageWidth + "x" + imageHeight
                + " maskSize=" + maskWidth + "x" + maskHeight
                + " imageBytes=" + this.imageBytes
                + " maskBytes=" + this.maskBytes
                + " requestBodyBytes=" + requestBody.length
        );
    }

    @Override
    protected Response<ExpandResponse> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        List<ImagePair> images = new ArrayList<>();
        Bitmap bitmap;
        Bitmap resultBitmap;
        int imageLength;
        int currentIndex = 0;
        Log.i(
            "ExpandRequest",
            "Parsing expand response status=" + response.statusCode
                + " dataBytes=" + (data == null ? 0 : data.length)
                + " headers=" + response.headers
        );
        try {
            // Each pass needs at least 4 bytes for a length, so 1 to 3 leftover bytes at the end
            // are ignored. An empty reply yields an ExpandResponse with no images.
            while (currentIndex + 4 <= data.length) {
                imageLength = ((data[currentIndex] & 0xFF) << 24) |
                        ((data[currentIndex + 1] & 0xFF) << 16) |
                        ((data[currentIndex + 2] & 0xFF) << 8) |
                        (data[currentIndex + 3] & 0xFF);
                currentIndex += 4;

                // A frame that claims more bytes than remain fails the whole response, and any
                // images already decoded are discarded.
                if (currentIndex + imageLength > data.length) {
                    Log.e(
                        "ExpandRequest",
                        "Expand response parse error: declared image length exceeds response bytes."
                            + " currentIndex=" + currentIndex
                            + " imageLength=" + imageLength
                            + " dataBytes=" + data.length
                    );
                    return Response.error(new ParseError(new IOException("Data format error: Not enough bytes to read image data")));
                }

                bitmap = ImageUtil.convertBytesToBitmap(
                    Arrays.copyOfRange(data, currentIndex, currentIndex + imageLength)
                );
                resultBitmap = MaskUtil.composeResult(imageBitmap, maskBitmap, bitmap);
                images.add(new ImagePair(bitmap, resultBitmap));
                currentIndex += imageLength;
            }
        } catch (Exception e) {
            // Any exception while decoding or composing becomes a ParseError. Up to the first 256
            // reply bytes are logged as UTF-8 text to help diagnosis.
            Log.e(
                "ExpandRequest",
                "Expand response parse exception. responsePreview="
                    + new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8),
                e
            );
            return Response.error(new ParseError(e));
        }
        Log.i("ExpandRequest", "Expand response parsed successfully imageCount=" + images.size());
        // The null cache entry keeps Volley from caching this result.
        return Response.success(new ExpandResponse(images), null);
    }

    @Override
    protected void deliverResponse(ExpandResponse response) {
        // The listener is read under the lock and called outside it; a null listener drops the
        // response.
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
        Log.i(
            "ExpandRequest",
            "Sending expand body url=" + getUrl()
                + " bodyBytes=" + requestBody.length
                + " contentType=" + getBodyContentType()
        );
        return requestBody;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The headers come from BaseRequest. Only their names and whether Authorization is present
        // are logged, never the token value.
        Map<String, String> headers = super.getHeaders();
        String authorization = headers.get("Authorization");
        String authorizationPreview = authorization == null
            ? "null"
            : "<redacted>";
        Log.i(
            "ExpandRequest",
            "Expand request headers url=" + getUrl()
                + " headers=" + headers.keySet()
                + " authorizationPreview=" + authorizationPreview
        );
        return headers;
    }
}
