package com.talrovan.magiceraser.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.talrovan.magiceraser.models.CropParams;

/** Bitmap helpers of the renderers: the size and pixels of a bitmap's crop window. */
final class BitmapHelper {

    private BitmapHelper() {
    }

    static int croppedWidth(Bitmap bitmap, CropParams crop) {
        if (crop == null || crop.isIdentity()) {
            return bitmap.getWidth();
        }
        // Rounded to whole pixels and never below 1: width 1000 with crop width 0.3333 gives 333.
        return Math.max(1, Math.round(bitmap.getWidth() * crop.width));
    }

    static int croppedHeight(Bitmap bitmap, CropParams crop) {
        if (crop == null || crop.isIdentity()) {
            return bitmap.getHeight();
        }
        return Math.max(1, Math.round(bitmap.getHeight() * crop.height));
    }

    /** Identifies a crop window in a cache key ("none" for no crop). */
    static String cropKey(CropParams crop) {
        if (crop == null || crop.isIdentity()) {
            return "none";
        }
        // Every field enters the key, so any change to the crop, rotation included, gives a new
        // key.
        return crop.x + "," + crop.y + "," + crop.width + "," + crop.height + "," + crop.rotation;
    }

    /** The pixels of the crop window (turned by its rotation); the bitmap itself when there is no crop. */
    static Bitmap cropBitmap(Bitmap bitmap, CropParams crop) {
        if (bitmap == null || crop == null || crop.isIdentity()) {
            return bitmap;
        }
        Matrix toSource = CropTransforms.buildCropMatrix(crop, bitmap.getWidth(), bitmap.getHeight());
        Matrix toCrop = new Matrix();
        // A matrix that cannot be inverted, such as one from a zero-size crop, yields null rather
        // than the source bitmap.
        if (!toSource.invert(toCrop)) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(croppedWidth(bitmap, crop), croppedHeight(bitmap, crop), Bitmap.Config.ARGB_8888);
        // Each output pixel samples the source through the inverse with bilinear filtering. Areas
        // outside the source stay transparent.
        new Canvas(out).drawBitmap(bitmap, toCrop, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Whether {@code derived} is a bitmap of its own (to be recycled by its maker), not {@code source} itself. */
    static boolean differs(Bitmap derived, Bitmap source) {
        // Callers recycle only when this holds, so recycling a derived result cannot recycle the
        // source.
        return derived != null && derived != source;
    }
}
