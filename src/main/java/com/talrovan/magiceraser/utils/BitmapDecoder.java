/*
 * Each decode runs in two passes. A bounds-only pass reads the size, sampleSize picks a
 * power-of-two inSampleSize, and a full decode applies it. Failure at any step surfaces as an
 * IOException.
 */
package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Decodes images no larger in memory than a given number of bytes, sampling them down as needed. */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    public static Bitmap decodeUri(Context context, Uri uri, long limit) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened a second time below because this first pass consumes it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options, limit);
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return check(BitmapFactory.decodeStream(in, null, options));
        }
    }

    public static Bitmap decodeBytes(byte[] bytes, long limit) throws IOException {
        // Null input is rejected here, before BitmapFactory is called.
        if (bytes == null) throw new IOException("No image bytes");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = sampleSize(options, limit);
        options.inJustDecodeBounds = false;
        return check(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
    }

    private static int sampleSize(BitmapFactory.Options bounds, long limit) throws IOException {
        // When the bounds pass cannot read an image, the width and height stay unset (not
        // positive) and the input is rejected.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image");
        int sample = 1;
        // The estimate assumes 4 bytes per pixel and uses long arithmetic. For example, 4000x3000
        // gives 48,000,000 bytes; with a limit of 16,777,216, sample 1 is too big, and sample 2
        // gives 12,000,000, so 2 is returned.
        while ((long) bounds.outWidth * bounds.outHeight * 4 / ((long) sample * sample) > limit) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap check(Bitmap bitmap) throws IOException {
        if (bitmap == null) throw new IOException("Image could not be decoded");
        return bitmap;
    }
}
