package com.talrovan.magiceraser.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Masks as the server takes them: a mask bitmap marks its pixels by alpha; on the wire it is a PNG
 * whose grey level is that alpha (white = masked).
 */
public final class MaskUtil {
    private MaskUtil() {
    }

    /** The mask as a PNG, grey level = the mask's alpha. */
    public static byte[] encodeMask(Bitmap mask) {
        // Each pixel's alpha becomes an opaque grey: alpha 255 encodes as white, 0 as black and
        // 128 as grey 128.
        int w = mask.getWidth();
        int h = mask.getHeight();
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            pixels[i] = Color.rgb(a, a, a);
        }
        Bitmap grey = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value and is lossless, so the grey levels reach the server
        // unchanged.
        grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The smallest rectangle holding every masked pixel (alpha > 0), or null when nothing is masked. */
    public static android.graphics.Rect getMaskBounds(Bitmap mask) {
        return bounds(mask, 0);
    }

    /** The smallest rectangle holding every pixel that the mask does not fully take out (alpha < 255), or null. */
    public static android.graphics.Rect getKeptBounds(Bitmap mask) {
        return bounds(mask, 255);
    }

    /** The smallest rectangle holding every pixel whose alpha is not skipAlpha, or null when there is none. */
    private static android.graphics.Rect bounds(Bitmap mask, int skipAlpha) {
        int w = mask.getWidth();
        int h = mask.getHeight();
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        // Right and bottom are the last kept column and row themselves: a single pixel at (3, 4)
        // gives Rect(3, 4, 3, 4), width 0. A zero-size bitmap, or one whose every alpha is
        // skipAlpha, yields null.
        android.graphics.Rect r = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((pixels[y * w + x] >>> 24) == skipAlpha) continue;
                if (r == null) r = new android.graphics.Rect(x, y, x, y);
                else r.union(x, y);
            }
        }
        return r;
    }

    /** An ARGB_8888 copy of the mask, each pixel either fully masked (opaque white) or not (transparent). */
    public static Bitmap prepareMask(Bitmap mask) {
        int w = mask.getWidth();
        int h = mask.getHeight();
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha 128 and above counts as masked, 127 and below as not.
            pixels[i] = (pixels[i] >>> 24) >= 128 ? Color.WHITE : Color.TRANSPARENT;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The image with its masked pixels (mask alpha) taken from the generated image, scaled to the image's size. */
    public static Bitmap composeResult(Bitmap image, Bitmap mask, Bitmap generated) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] weights = pixelsAt(mask, w, h);
        for (int i = 0; i < weights.length; i++) {
            // Weight k runs 0..255: 0 keeps the image pixel and 255 takes the generated one.
            weights[i] = weights[i] >>> 24;
        }
        return blend(pixelsAt(image, w, h), pixelsAt(generated, w, h), weights, w, h);
    }

    /** The source with the pixels that the capture marks (its grey level) taken from the server's output. */
    public static Bitmap compose(Bitmap source, Bitmap output, Bitmap capture) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] weights = pixelsAt(capture, w, h);
        for (int i = 0; i < weights.length; i++) {
            // The capture is read as grey, so its red channel alone serves as the weight.
            weights[i] = Color.red(weights[i]);
        }
        return blend(pixelsAt(source, w, h), pixelsAt(output, w, h), weights, w, h);
    }

    private static int[] pixelsAt(Bitmap bitmap, int w, int h) {
        // Other sizes are scaled with filtering, so pixels along a mask edge may get weights
        // between 0 and 255.
        Bitmap sized = bitmap.getWidth() == w && bitmap.getHeight() == h
                ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        sized.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static Bitmap blend(int[] base, int[] top, int[] weights, int w, int h) {
        for (int i = 0; i < base.length; i++) {
            int k = weights[i];
            // Weight 0 leaves the base pixel exactly as it was, alpha included.
            if (k == 0) continue;
            int b = base[i];
            int t = top[i];
            base[i] = Color.argb(
                    mix(b >>> 24, t >>> 24, k),
                    mix(Color.red(b), Color.red(t), k),
                    mix(Color.green(b), Color.green(t), k),
                    mix(Color.blue(b), Color.blue(t), k));
        }
        // The int[] overload gives an immutable bitmap, so callers get the mutable copy.
        return Bitmap.createBitmap(base, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int mix(int a, int b, int k) {
        // Integer weighted mean, rounded down: a 0, b 255 and k 128 give 32640 / 255 = 128.
        return (a * (255 - k) + b * k) / 255;
    }

    /**
     * The photo with what the mask file marks taken out (DST_OUT). The file holds the raw ALPHA_8 pixels of a
     * mask of the photo's size, alpha = what the cut-out removes (the background screen's mask).
     */
    public static Bitmap cutOut(Bitmap photo, Uri rawMaskUri) throws IOException {
        Bitmap mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ALPHA_8);
        try (InputStream in = AppContext.get().getContentResolver().openInputStream(rawMaskUri)) {
            byte[] bytes = new byte[in.available()];
            if (in.read(bytes) != bytes.length) throw new IOException("Could not read the mask");
            mask.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        }
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        out.setHasAlpha(true); // a JPEG's copy is marked opaque: its cleared pixels would cover what lies under them
        Paint p = new Paint();
        // DST_OUT scales each photo pixel's alpha by (1 - mask alpha): mask 255 clears the pixel
        // and mask 0 keeps it.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        new Canvas(out).drawBitmap(mask, 0, 0, p);
        return out;
    }

    /** The image with the mask's alpha applied, the mask scaled to the image's size. */
    public static Bitmap applyMask(Bitmap image, Bitmap mask) {
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(image, 0, 0, null);
        Paint p = new Paint();
        // DST_IN scales each image pixel by the mask's alpha there: mask 0 clears it and 255 keeps
        // it.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(Bitmap.createScaledBitmap(mask, image.getWidth(), image.getHeight(), true), 0, 0, p);
        return out;
    }
}
