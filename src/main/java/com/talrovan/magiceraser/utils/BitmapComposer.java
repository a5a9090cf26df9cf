package com.talrovan.magiceraser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/** Builds the cutout preview: the photo's foreground (the mask's alpha) on a white ground. */
public final class BitmapComposer {
    private BitmapComposer() {}

    public static Bitmap compose(Context context, Bitmap image, Bitmap mask) {
        Bitmap cut = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cut);
        c.drawBitmap(image, 0, 0, null);
        Paint in = new Paint();
        in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(Bitmap.createScaledBitmap(mask, image.getWidth(), image.getHeight(), true), 0, 0, in);
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas o = new Canvas(out);
        o.drawColor(Color.WHITE);
        o.drawBitmap(cut, 0, 0, null);
        cut.recycle();
        return out;
    }
}
