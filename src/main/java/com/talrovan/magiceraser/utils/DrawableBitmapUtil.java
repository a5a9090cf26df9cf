package com.talrovan.magiceraser.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;

/** Draws a drawable into a bitmap of its own size. */
public final class DrawableBitmapUtil {
    private DrawableBitmapUtil() {
    }

    /** The picture at its intrinsic size, or null when it has none. */
    public static Bitmap toBitmap(PictureDrawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // A picture without a size reports -1. A zero-size bitmap would throw, so null is returned
        // instead.
        if (w <= 0 || h <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bounds match the bitmap so the picture fills it exactly.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
