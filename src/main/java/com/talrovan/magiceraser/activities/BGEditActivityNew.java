package com.talrovan.magiceraser.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Placeholder: The background editor (gets the template and canvas extras); not in this code base, so it only
 * shows the photo it was given, and its eyedropper (used by the colour palette) picks a colour from that photo.
 */
public class BGEditActivityNew extends PlaceholderActivity {

    public interface CanvasColorCallback {
        void onColorPicked(int color);
    }

    private ImageView canvasView;
    private CanvasColorCallback pendingPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canvasView = (ImageView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        canvasView.setOnTouchListener((v, event) -> {
            if (pendingPick == null) return false;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CanvasColorCallback callback = pendingPick;
                pendingPick = null;
                callback.onColorPicked(colorAt(event.getX(), event.getY()));
            }
            return true;
        });
    }

    /** The next tap on the canvas reports the colour under the finger. */
    public void pickColorFromCanvas(CanvasColorCallback callback) {
        pendingPick = callback;
    }

    private int colorAt(float x, float y) {
        Drawable drawable = canvasView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Matrix inverse = new Matrix();
        canvasView.getImageMatrix().invert(inverse);
        float[] point = {x - canvasView.getPaddingLeft(), y - canvasView.getPaddingTop()};
        inverse.mapPoints(point);
        int px = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) point[0]));
        int py = Math.max(0, Math.min(bitmap.getHeight() - 1, (int) point[1]));
        return bitmap.getPixel(px, py);
    }
}
