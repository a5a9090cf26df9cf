package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/** Builds the cutout preview: the photo's foreground (the mask's alpha) on a white ground. */
public final class BitmapComposer {
    private BitmapComposer() {}

    public static Bitmap compose(Context context, Bitmap image, Bitmap mask) {
        Bitmap cut = MaskUtil.applyMask(image, mask);
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas o = new Canvas(out);
        // White goes down first, so areas the mask leaves transparent show white in the preview.
        o.drawColor(Color.WHITE);
        o.drawBitmap(cut, 0, 0, null);
        // cut is only an intermediate; its pixels are already drawn into out.
        cut.recycle();
        return out;
    }
}
