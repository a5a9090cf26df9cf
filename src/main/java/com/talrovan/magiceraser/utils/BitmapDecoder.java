package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Decodes images so that the bitmap's ARGB_8888 size stays within a byte limit (power-of-two sampling). */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    public static Bitmap decodeUri(Context context, Uri uri, long limit) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open stream: " + uri);
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options opts = sampled(bounds, limit);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open stream: " + uri);
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    public static Bitmap decodeBytes(byte[] bytes, long limit) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("No bytes to decode");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampled(bounds, limit));
        if (bitmap == null) throw new IOException("Decode returned null");
        return bitmap;
    }

    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, long limit) throws IOException {
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Cannot read image bounds");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while ((long) (bounds.outWidth / opts.inSampleSize) * (bounds.outHeight / opts.inSampleSize) * 4 > limit) {
            opts.inSampleSize *= 2;
        }
        return opts;
    }
}
