/*
 * Draws a crop overlay over an image that is shown fit-centre inside the view. The image area
 * outside a possibly rotated crop quadrilateral is dimmed, and the quadrilateral gets a thin
 * border. setCrop supplies crop parameters given as fractions of the image, setImageSize supplies
 * the source pixel size, and setCropRegion supplies an optional rectangle, in view coordinates,
 * that is also left undimmed, with rounded corners when a radius is given. Each setter invalidates
 * the view. onDraw recomputes the corner points and paths from the current state and draws nothing
 * until a non-identity crop and positive image and view sizes are all present.
 */
package com.talrovan.magiceraser.views.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talrovan.magiceraser.models.CropParams;

public final class CropRegionOverlayView extends View {
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cropPath = new Path();
    private final Path dimPath = new Path();
    private final Path cutoutPath = new Path();
    /**
     * Holds four corner points as x,y pairs in view pixels. setCornerPoint fills them in top-left,
     * top-right, bottom-right, bottom-left order before rotation.
     */
    private final float[] corners = new float[8];

    private CropParams cropParams;
    private RectF cropRect;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private float cornerRadius = 0f;

    public CropRegionOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    private void initPaints() {
        overlayPaint.setColor(0x99000000);
        overlayPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(0xF2FFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is converted from 1.5dp so the border keeps the same physical thickness
        // across screen densities.
        borderPaint.setStrokeWidth(dpToPx(1.5f));
    }

    // Rotates the corner offset (x, y) around the crop centre and maps it into view coordinates.
    private void setCornerPoint(int index, float cx, float cy, float x, float y, float cosA, float sinA, float left, float top, float scale) {
        // Applies a standard 2D rotation using the cosine and sine passed in. For example, offset
        // (10, 0) rotated by 90 degrees becomes (0, 10).
        float rotatedX = x * cosA - y * sinA;
        float rotatedY = x * sinA + y * cosA;
        corners[index * 2] = left + ((cx + rotatedX) * scale);
        corners[index * 2 + 1] = top + ((cy + rotatedY) * scale);
    }

    public void setCropRegion(RectF cropRegion, float mimicCornerRadius) {
        // A null region clears the cut-out, but only invalidates if one was set. A non-null region
        // is copied into a reused RectF, and a negative radius is clamped to zero, which draws a
        // square-cornered cut-out.
        if (cropRegion == null) {
            if (cropRect == null) return;
            cropRect = null;
            cornerRadius = 0f;
            invalidate();
            return;
        }

        if (cropRect == null) {
            cropRect = new RectF();
        }
        cropRect.set(cropRegion);
        cornerRadius = Math.max(0f, mimicCornerRadius);
        invalidate();
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        // Skipping unchanged sizes avoids a redundant redraw. Zero or negative sizes make onDraw
        // draw nothing.
        if (imageWidth == this.imageWidth && imageHeight == this.imageHeight) return;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropParams == null || imageWidth <= 0 || imageHeight <= 0) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;

        // Uses a fit-centre mapping. For example, a 1000x500 image in a 500x500 view gives scale
        // 0.5, a 500x250 drawn area, left 0 and top 125.
        float scale = Math.min(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
        if (scale <= 0f) return;

        float drawnWidth = imageWidth * scale;
        float drawnHeight = imageHeight * scale;
        float left = (viewWidth - drawnWidth) * 0.5f;
        float top = (viewHeight - drawnHeight) * 0.5f;

        // Crop fields are fractions of the image size. With an image width of 1000, x of 0.25 and
        // a width fraction of 0.5, the crop is 500 pixels wide and centred at 500. The rotation is
        // in radians and turns the crop around that centre.
        float pixelWidth = cropParams.width * imageWidth;
        float pixelHeight = cropParams.height * imageHeight;
        float halfWidth = pixelWidth * 0.5f;
        float halfHeight = pixelHeight * 0.5f;
        float cosA = (float) Math.cos(cropParams.rotation);
        float sinA = (float) Math.sin(cropParams.rotation);
        float cx = (cropParams.x + cropParams.width * 0.5f) * imageWidth;
        float cy = (cropParams.y + cropParams.height * 0.5f) * imageHeight;

        setCornerPoint(0, cx, cy, -halfWidth, -halfHeight, cosA, sinA, left, top, scale);
        setCornerPoint(1, cx, cy, halfWidth, -halfHeight, cosA, sinA, left, top, scale);
        setCornerPoint(2, cx, cy, halfWidth, halfHeight, cosA, sinA, left, top, scale);
        setCornerPoint(3, cx, cy, -halfWidth, halfHeight, cosA, sinA, left, top, scale);

        // The corners are joined in stored order, so the path traces the outline of the rotated
        // rectangle.
        cropPath.reset();
        cropPath.moveTo(corners[0], corners[1]);
        cropPath.lineTo(corners[2], corners[3]);
        cropPath.lineTo(corners[4], corners[5]);
        cropPath.lineTo(corners[6], corners[7]);
        cropPath.close();

        // Dim the image area outside the crop and outside the optional cut-out rectangle.
        dimPath.reset();
        // The cut-out rectangle is used without the scale or offset, unlike the crop corners.
        dimPath.addRect(left, top, left + drawnWidth, top + drawnHeight, Path.Direction.CW);
        dimPath.op(cropPath, Path.Op.DIFFERENCE);
        if (cropRect != null && !cropRect.isEmpty()) {
            cutoutPath.reset();
            if (cornerRadius > 0f) {
                cutoutPath.addRoundRect(cropRect, cornerRadius, cornerRadius, Path.Direction.CW);
            } else {
                cutoutPath.addRect(cropRect, Path.Direction.CW);
            }
            dimPath.op(cutoutPath, Path.Op.DIFFERENCE);
        }

        // The dim fill is drawn first so the border stroke lies on top of it.
        canvas.drawPath(dimPath, overlayPaint);
        canvas.drawPath(cropPath, borderPaint);
    }

    public void setCrop(CropParams cropParams) {
        // A null or identity crop stores null, which makes onDraw draw nothing. Otherwise the
        // result of clone() is kept.
        this.cropParams = cropParams == null || cropParams.isIdentity() ? null : cropParams.clone();
        invalidate();
    }
}
