/*
 * An image view that shows a bitmap under a translucent red mask and lets touch strokes edit that
 * mask, with pinch zoom and pan. onLayout fits the image into the area left between the toolbars,
 * and onDraw draws image and mask through one pan-and-scale transform. onTouchEvent inverts that
 * transform to turn each touch into image pixels, then draws on the mask, erases from it, or
 * reports a tapped point for smart selection. The image must be set before layout, and
 * createMaskBuffers or setMaskBitmap must be called before any draw or touch. On each pointer up,
 * a draw listener hears of the stroke only if the mask differs from the bitmap saved at the
 * previous pointer up.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.talrovan.magiceraser.R;

public class DoodleCanvas extends AppCompatImageView {
    /**
     * onTouchEvent branches on these values; since setMode does not check its argument, any other
     * value draws nothing.
     */
    public static final int MODE_FREE_SELECT = 0;
    public static final int MODE_POLY_SELECT = 1;
    public static final int MODE_SMART_SELECT = 2;
    public static final int MODE_ERASER = 3;

    public int mode = MODE_FREE_SELECT;

    public DrawListener drawListener;
    public SmartSelectListener smartSelectListener;
    public Canvas maskCanvas;

    public Bitmap imageBitmap;
    public Bitmap maskBitmap;
    /**
     * Baseline taken at the previous pointer up; sameAs against it decides whether onDrawEnd
     * fires.
     */
    public Bitmap undoBitmap;

    /**
     * panX and panY are the image-pixel point shown at the view centre, and the drawn scale is
     * fitScale * zoomFactor; pinching keeps zoomFactor between 1 and 5.
     */
    public float panX, panY, zoomFactor = 1.0f, fitScale;

    public final ScaleGestureDetector scaleDetector;
    public boolean scaling = false;

    public long strokeStartTime;
    /**
     * strokeLength sums the distances between MOVE points in image pixels and starts at zero on
     * each ACTION_DOWN.
     */
    public float lastTouchX, lastTouchY, strokeLength;
    public Path strokePath;

    public final Paint overlayPaint, strokePaint, fillPaint, dashedPaint, erasePaint;

    // Calculate space taken by toolbars and action bar (AppBar)
    public final float actionBarHeight;
    /**
     * The top band is a 104dp toolbar plus two margin_medium gaps; the bottom band is a 40dp
     * toolbar plus two gaps.
     */
    public final float topPadding;
    public final float bottomPadding;
    public final float horizontalPadding;
    public final float verticalPadding;

    public DoodleCanvas(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int[] attributes = new int[]{android.R.attr.actionBarSize};
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attributes);
        // Gives -1 when the theme has no actionBarSize, which then slightly enlarges the usable
        // height.
        actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);

        int topToolbarHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                104f,
                getResources().getDisplayMetrics()
        );
        topPadding = topToolbarHeight + getResources().getDimensionPixelSize(R.dimen.margin_medium) * 2f;
        int bottomToolbarHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                getResources().getDisplayMetrics()
        );
        bottomPadding = bottomToolbarHeight + getResources().getDimensionPixelSize(R.dimen.margin_medium) * 2f;
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.margin_medium) * 2f;

        // This total, together with actionBarHeight, is taken from the view height to get the
        // height the image may fill.
        verticalPadding = topPadding + bottomPadding;

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.RED);
        // With this alpha (120 of 255), the alpha-only mask shows as semi-transparent red where it
        // is set.
        overlayPaint.setAlpha(120);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        dashedPaint = new Paint();
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedPaint.setStrokeWidth(5);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        erasePaint = new Paint();
        // SRC mode with a transparent colour writes alpha 0 under the stroke, clearing mask pixels
        // instead of blending over them.
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        strokePath = new Path();

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Focus at the previous scale event; null at the start of a gesture, so the first
            // event only records it and does not pan.
            public float[] lastFocus = null;

            @Override
            public final boolean onScale(ScaleGestureDetector detector) {
                zoomFactor *= detector.getScaleFactor();
                zoomFactor = Math.max(1f, Math.min(zoomFactor, 5f));

                if (lastFocus != null) {
                    // Focus movement is turned into image pixels, so that dragging two fingers
                    // 60px right at a total scale of 2 lowers panX by 30 and the image follows the
                    // fingers.
                    panX -= (detector.getFocusX() - lastFocus[0]) / fitScale / zoomFactor;
                    panY -= (detector.getFocusY() - lastFocus[1]) / fitScale / zoomFactor;
                }
                lastFocus = new float[]{detector.getFocusX(), detector.getFocusY()};

                float totalScale = fitScale * zoomFactor;
                float displayW = imageBitmap.getWidth();

                // Restrict the scrolling range
                if (displayW <= (getWidth() - horizontalPadding) / totalScale) {
                    // Centered horizontal
                    panX = (float) (imageBitmap.getWidth() - 1) / 2;
                } else {
                    // Keeps half the visible width inside the image, e.g. usable width 1001 at
                    // scale 2 gives 250, so panX stays within [250, width-1-250]; an image
                    // narrower than the view is centred instead.
                    panX = Math.max((float) (getWidth() - horizontalPadding - 1) / 2 / totalScale, panX);
                    panX = Math.min((float) (imageBitmap.getWidth() - 1) - (float) (getWidth() - horizontalPadding - 1) / 2 / totalScale, panX);
                }

                float displayH = imageBitmap.getHeight();
                // The vertical rule is the same, but the usable height also leaves out the action
                // bar.
                if (displayH <= (getHeight() - verticalPadding - actionBarHeight) / totalScale) {
                    // Centered vertical
                    panY = (float) (imageBitmap.getHeight() - 1) / 2;
                } else {
                    panY = Math.max((float) (getHeight() - verticalPadding - actionBarHeight - 1) / 2 / fitScale / zoomFactor, panY);
                    panY = Math.min((float) (imageBitmap.getHeight() - 1) - (float) (getHeight() - verticalPadding - actionBarHeight - 1) / 2 / totalScale, panY);
                }

                return true;
            }

            @Override
            public final void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                lastFocus = null;
            }
        });
    }

    public final void createMaskBuffers() {
        // Sized like imageBitmap, which must already be set; ALPHA_8 keeps only coverage, and
        // onDraw tints it red.
        maskBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        undoBitmap = Bitmap.createBitmap(maskBitmap);
        maskCanvas = new Canvas(maskBitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore keep the pan and zoom transform from affecting later drawing on this
        // canvas.
        canvas.save();

        float scale = fitScale * zoomFactor;

        // Puts image point (panX, panY) at the view centre, raised by half of (verticalPadding -
        // actionBarHeight) so it sits in the band between the toolbars.
        canvas.translate(
                (float) getWidth() / 2 - scale * panX,
                (float) getHeight() / 2 - scale * panY - (verticalPadding - actionBarHeight) / 2
        );
        // Scaling after translating makes the image and the mask, both drawn at the origin, use
        // image-pixel coordinates.
        canvas.scale(scale, scale);

        // Draw original image
        canvas.drawBitmap(imageBitmap, 0, 0, null);

        // Draw mask
        canvas.drawBitmap(maskBitmap, 0, 0, overlayPaint);
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Usable area once padding and the action bar are removed; the image fits inside it at
        // fitScale.
        float viewW = (float) (getWidth()) - horizontalPadding;
        float viewH = (float) (getHeight()) - verticalPadding - actionBarHeight;

        float imageW = imageBitmap.getWidth();
        float imageH = imageBitmap.getHeight();

        // Example: usable 1000x1500 against an image of 2000x1000 gives 0.67 < 2, so width decides
        // and fitScale is 0.5.
        if (viewW / viewH < imageW / imageH) {
            // If aspect ratio < image aspect the width will fill the screen and height will shrink
            fitScale = viewW / imageW;
        } else {
            // Else the height will fill the screen and the width will shrink
            fitScale = viewH / imageH;
        }

        // Initial zoom so that the image fills the available width or height
        zoomFactor = Math.min(
                ((float) getWidth() / imageW) / fitScale,
                ((float) getHeight() - topPadding) / imageH / fitScale
        );

        // Pan the image to centering
        panX = (float) (imageW - 1) / 2;
        // The vertical offset is divided by the total scale, because pan is measured in image
        // pixels.
        panY = (float) (imageH - 1) / 2 + (actionBarHeight - bottomPadding) / 2 / zoomFactor / fitScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so it can take over as soon as a second finger
        // starts a pinch.
        scaleDetector.onTouchEvent(event);

        if (scaleDetector.isInProgress()) {
            // Commit the pending polygon stroke before zooming if it is long enough
            if (!scaling && mode == MODE_POLY_SELECT) {
                // Only on the first pinch event, a polygon stroke that already passed the 20px or
                // 200ms threshold is filled and outlined solid, so it is kept before the view
                // moves.
                if (strokeLength >= 20 || System.currentTimeMillis() - strokeStartTime >= 200) {
                    dashedPaint.setPathEffect(null);
                    maskCanvas.drawPath(strokePath, fillPaint);
                    maskCanvas.drawPath(strokePath, dashedPaint);
                    dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
                }
            }

            scaling = true;
            invalidate();
            return true;
        } else if (scaling) {
            // After a pinch, events are swallowed until ACTION_UP, so a finger left on screen does
            // not start a stroke.
            if (event.getAction() == MotionEvent.ACTION_UP)
                scaling = false;
            return true;
        }

        float[] touchPoint = new float[] { event.getX(), event.getY() };
        // Reverses onDraw: subtract the centre, undo the vertical offset, divide by both scales,
        // add pan. A touch at the centre with zero offset maps to (panX, panY).
        touchPoint[0] -= (float) (getWidth() - 1) / 2;
        touchPoint[1] -= (float) (getHeight() - 1) / 2;

        // Undo the vertical offset applied in onDraw
        touchPoint[1] += (verticalPadding - actionBarHeight) / 2;

        touchPoint[0] /= fitScale;
        touchPoint[1] /= fitScale;
        touchPoint[0] /= zoomFactor;
        touchPoint[1] /= zoomFactor;
        touchPoint[0] += panX;
        touchPoint[1] += panY;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each stroke starts a new Path at the touch point and resets the length and start
            // time used by the threshold.
            strokePath = new Path();
            strokePath.moveTo(touchPoint[0], touchPoint[1]);
            strokeLength = 0;
            lastTouchX = touchPoint[0];
            lastTouchY = touchPoint[1];
            strokeStartTime = System.currentTimeMillis();

            // Smart select falls through here, draws nothing and still returns true, so it keeps
            // getting events up to ACTION_UP.
            if (mode == MODE_FREE_SELECT || mode == MODE_POLY_SELECT || mode == MODE_ERASER)
                return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The path holds the whole stroke, and the whole path is drawn onto the mask again on
            // each MOVE.
            strokePath.lineTo(touchPoint[0], touchPoint[1]);
            strokeLength = (float) (Math.sqrt(Math.pow(touchPoint[0] - lastTouchX, 2) + Math.pow(touchPoint[1] - lastTouchY, 2)) + strokeLength);
            lastTouchX = touchPoint[0];
            lastTouchY = touchPoint[1];

            // Skip drawing until the stroke is long enough or has lasted long enough
            if (strokeLength < 20 && System.currentTimeMillis() - strokeStartTime < 200)
                return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP)
            strokePath.lineTo(touchPoint[0], touchPoint[1]);
        else
            return true;

        if (mode == MODE_FREE_SELECT) {
            // Strokes are drawn straight into the mask, so there is no separate layer that could
            // be discarded before commit.
            maskCanvas.drawPath(strokePath, strokePaint);
        } else if (mode == MODE_POLY_SELECT) {
            // During MOVE, only the dashed outline is drawn; on UP, the dash effect is removed and
            // the closed area is filled, then outlined solid.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dashedPaint.setPathEffect(null);
                maskCanvas.drawPath(strokePath, fillPaint);
            }
            maskCanvas.drawPath(strokePath, dashedPaint);
            // The dash effect is restored each time, so later strokes draw dashed again.
            dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
        } else if (mode == MODE_SMART_SELECT) {
            // Reports only the lift-off point, rounded to whole image pixels.
            if (event.getAction() == MotionEvent.ACTION_UP && smartSelectListener != null)
                smartSelectListener.onSmartSelect(Math.round(touchPoint[0]), Math.round(touchPoint[1]));
        } else if (mode == MODE_ERASER) {
            // Eraser width follows setStrokeWidth, like free select.
            maskCanvas.drawPath(strokePath, erasePaint);
        }

        if (mode == MODE_FREE_SELECT || mode == MODE_POLY_SELECT || mode == MODE_ERASER) {
            invalidate();

            // Performing history management on pointer up
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Notify the draw listener (if any) when the mask has changed
                if (drawListener != null && !maskBitmap.sameAs(undoBitmap)) {
                    drawListener.onDrawEnd(maskBitmap);
                }

                // The baseline is refreshed on every pointer up, changed or not, so the next
                // comparison covers only the next stroke.
                undoBitmap = Bitmap.createBitmap(maskBitmap);
            }
        }

        return true;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        // The mask is drawn on directly through a Canvas, which needs a mutable bitmap; the new
        // baseline makes the next unchanged stroke send no notification.
        maskBitmap = bitmap;
        undoBitmap = Bitmap.createBitmap(maskBitmap);
        maskCanvas = new Canvas(maskBitmap);
    }

    public void setStrokeWidth(float width) {
        // Sets width for free select and eraser only; the polygon outline keeps its fixed width of
        // 5 and the fill uses none.
        strokePaint.setStrokeWidth(width);
        erasePaint.setStrokeWidth(width);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Stores the bitmap without calling the parent, since onDraw draws it under its own
        // transform; call it before layout and before createMaskBuffers.
        imageBitmap = bitmap;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnDrawListener(DrawListener listener) {
        drawListener = listener;
    }

    public void setOnSmartSelectListener(SmartSelectListener listener) {
        smartSelectListener = listener;
    }

    /**
     * onDrawEnd gets the live mask bitmap itself, which later strokes keep changing.
     */
    public static abstract class DrawListener {
        public abstract void onDrawEnd(Bitmap mask);
    }

    public static abstract class SmartSelectListener {
        /**
         * Coordinates are in image pixels after the inverse view transform, so they may fall
         * outside the image bounds.
         */
        public abstract void onSmartSelect(int x, int y);
    }
}
