/*
 * Extends the doodle canvas so that touches can be sent either to the mask or to one of two
 * ALPHA_8 hint layers the size of the photo, which onDraw lays over the picture in translucent
 * green and red. setImageBitmap creates the hint layers, so it must run before a hint stroke or a
 * full draw. In hint mode, onTouchEvent swaps the inherited maskCanvas and mode for one call to
 * the parent's handler and then puts them back. On finger lift it sets hasHintStroke and tells the
 * listener.
 */
package com.talrovan.magiceraser.views.editbackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talrovan.magiceraser.views.DoodleCanvas;

/**
 * The cut-out refine canvas: DoodleCanvas's photo, mask and brush. The mask marks what the cut-out takes out:
 * REMOVE paints it, RESTORE erases it; in AI-assisted mode a stroke is drawn instead into the keep (POSITIVE)
 * or remove (NEGATIVE) hint layer, and the listener is told when it ends.
 */
public class BGCutoutCanvas extends DoodleCanvas {
    public enum ToolMode {REMOVE, RESTORE, NONE}

    public enum HintMode {NEGATIVE, POSITIVE, NONE}

    public interface OnHintStrokeCompleteListener {
        void onHintStrokeComplete();
    }

    public Bitmap positiveHintBitmap;
    public Bitmap negativeHintBitmap;
    public boolean hasHintStroke;
    private HintMode hintMode = HintMode.NONE;
    private OnHintStrokeCompleteListener hintListener;
    private final Paint positivePaint = new Paint();
    private final Paint negativePaint = new Paint();

    public BGCutoutCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with no tool selected, which passes -1 rather than either brush mode to the
        // inherited setMode.
        setMode(ToolMode.NONE);
        // Alpha 150 of 255 keeps both hint colours translucent, so the photo shows through the
        // marks.
        positivePaint.setColor(Color.argb(150, 0, 200, 0));
        negativePaint.setColor(Color.argb(150, 255, 0, 0));
    }

    public void setMode(ToolMode mode) {
        // REMOVE maps to the free-select mode, RESTORE to the eraser mode, and NONE to -1.
        setMode(mode == ToolMode.REMOVE ? MODE_FREE_SELECT : mode == ToolMode.RESTORE ? MODE_ERASER : -1);
    }

    public void setHintDrawingMode(HintMode mode) {
        hintMode = mode;
    }

    public void setOnHintStrokeCompleteListener(OnHintStrokeCompleteListener listener) {
        hintListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // ALPHA_8 stores coverage only; the colour comes from the paint when onDraw draws the
        // layer. A new image replaces both layers, so earlier hints are dropped.
        positiveHintBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
        negativeHintBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a hint mode, or before a mask exists, the touch is ordinary mask editing.
        if (hintMode == HintMode.NONE || maskBitmap == null) return super.onTouchEvent(event);
        // The hint stroke goes through DoodleCanvas's brush, onto the hint layer instead of the mask.
        Canvas ownCanvas = maskCanvas;
        int ownMode = mode;
        // Each event wraps the chosen hint layer in a fresh Canvas, so the parent's brush draws
        // there instead of on the mask.
        maskCanvas = new Canvas(hintMode == HintMode.POSITIVE ? positiveHintBitmap : negativeHintBitmap);
        // This is the mode the REMOVE tool uses, so a hint is always painted, even while RESTORE
        // is the selected tool.
        mode = MODE_FREE_SELECT;
        super.onTouchEvent(event);
        // Both values must be restored, or later mask edits would keep landing on the hint layer.
        maskCanvas = ownCanvas;
        mode = ownMode;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hasHintStroke = true;
            if (hintListener != null) hintListener.onHintStrokeComplete();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout is skipped until an image is set, because the parent's layout works from the
        // image.
        if (imageBitmap != null) super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (imageBitmap == null || maskBitmap == null) return;
        super.onDraw(canvas);
        // The layers are photo-sized, so they are drawn in photo pixels. With scale 2, view width
        // 1080 and panX 100, the x translation is 540 - 200 = 340, and photo pixel 100 lands at
        // 340 + 200 = 540, the view centre.
        float scale = fitScale * zoomFactor;
        canvas.save();
        canvas.translate((float) getWidth() / 2 - scale * panX,
                (float) getHeight() / 2 - scale * panY - (verticalPadding - actionBarHeight) / 2);
        canvas.scale(scale, scale);
        // The negative layer is drawn last, so red covers green where the two hints overlap.
        canvas.drawBitmap(positiveHintBitmap, 0, 0, positivePaint);
        canvas.drawBitmap(negativeHintBitmap, 0, 0, negativePaint);
        canvas.restore();
    }
}
