package com.talrovan.magiceraser.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/** Blurred backdrops. */
public final class BlurUtil {

    private BlurUtil() {
    }

    /**
     * A width x height blur of what the activity's window shows (transparent when the context is no laid-out
     * activity): the window is drawn radius times smaller and scaled back up with filtering.
     */
    public static Bitmap createBlurBitmap(Context context, int width, int height, int radius) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        View root = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null;
        // Any context other than a laid-out activity gives a transparent bitmap of the requested
        // size.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return out;
        }
        // A radius of 0 or less counts as 1. For example, 1080 x 1920 at radius 8 is drawn at 135
        // x 240.
        int smallWidth = Math.max(1, width / Math.max(1, radius));
        int smallHeight = Math.max(1, height / Math.max(1, radius));
        Bitmap small = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        // The whole window is fitted into the small bitmap and stretched if its aspect differs.
        canvas.scale((float) smallWidth / root.getWidth(), (float) smallHeight / root.getHeight());
        root.draw(canvas);
        new Canvas(out).drawBitmap(small, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        small.recycle();
        return out;
    }
}
