package com.talrovan.magiceraser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Brush cursor over a photo editor: a ring under the finger while it touches, a fixed ring where a
 * swell/twirl is centred, and a brief size preview in the middle when the size changes. (The zoomed
 * picture of the touched spot is drawn by the GL renderer.)
 */
public class BrushMagnifierOverlayView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touching;
    private boolean fixed;
    private float x;
    private float y;
    private float radius;
    private float previewRadius;
    private boolean previewVisible;

    public BrushMagnifierOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        // Width is in dp. At density 3, 2 dp is 6 px.
        ring.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        ring.setColor(Color.WHITE);
    }

    /** The reshape tools draw a thinner ring. */
    public void setReshapeCursorStyle(boolean reshape) {
        ring.setStrokeWidth((reshape ? 1.5f : 2f) * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void startTouch(float x, float y, float radius) {
        touching = true;
        // moveTouch stores the position and redraws.
        moveTouch(x, y, radius);
    }

    public void moveTouch(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        invalidate();
    }

    public void endTouch() {
        touching = false;
        invalidate();
    }

    public void showFixedCursor(float x, float y, float radius) {
        fixed = true;
        // Nothing in this view hides it again. endTouch and clearFixedCursor only stop drawing the
        // ring.
        setVisibility(VISIBLE);
        moveTouch(x, y, radius);
    }

    public void clearFixedCursor() {
        fixed = false;
        invalidate();
    }

    public boolean hasFixedCursor() {
        return fixed;
    }

    public void setBrushPreview(float radius, boolean visible) {
        previewRadius = radius;
        previewVisible = visible;
        // Becomes visible for the preview, but hiding the preview keeps the view visible.
        if (visible) setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The touch ring and the fixed ring share x, y and radius. A touch while a fixed cursor
        // shows moves that ring too.
        if (touching || fixed) canvas.drawCircle(x, y, radius, ring);
        // The preview always sits at the view's centre, whatever the touch position.
        if (previewVisible) canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, previewRadius, ring);
    }
}
