/*
 * Shows a crop frame over a displayed image and lets the user drag its corners, edges or interior.
 * The frame is kept in two forms that are converted back and forth: normalizedFrame holds
 * fractions of the image display rect, and frameRect holds view pixels. A caller must set the
 * image display rect before the frame gets a pixel position; until then nothing is drawn and
 * touches are ignored. Each drag step edits frameRect, recomputes normalizedFrame, reports a copy
 * to the listener and redraws. A positive aspect ratio from setRatioType sends resizes through the
 * ratio-keeping paths.
 */
package com.talrovan.magiceraser.views.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.models.AspectRatios;

/**
 * Custom View for the Crop tool.
 * - Dark overlay outside the crop frame, white border and a rule-of-thirds grid.
 * - Corner handle bitmaps.
 * - Touch support for moving/resizing.
 * - Optional aspect ratio lock.
 */
public class CropOverlayView extends View {

    /**
     * Receives a new copy of the normalized frame after every applied drag step and after a ratio
     * is set; its values are fractions of the image display rect.
     */
    public interface FrameChangeListener {
        void onFrameChanged(RectF normalizedRect);
    }

    /**
     * Pixel bounds of the displayed image inside this view; empty until setImageDisplayRect is
     * called, and both coordinate conversions skip while it is empty.
     */
    private final RectF imageRect = new RectF();
    /**
     * Edges as fractions of imageRect; it starts as the whole image and is kept inside 0..1 by
     * clampNormalizedFrame.
     */
    private final RectF normalizedFrame = new RectF(0f, 0f, 1f, 1f);
    /**
     * Frame in view pixels; during a drag it is edited directly and converted back to
     * normalizedFrame after each step.
     */
    private final RectF frameRect = new RectF();

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();

    /**
     * 1 means free, 2 means the displayed image's own ratio, and other values are looked up in
     * AspectRatios.
     */
    private int ratioType = 1;

    /**
     * Width divided by height; 0 means free resizing.
     */
    private float aspectRatio = 0f;

    /**
     * Half-size of the hit zone around corners and the half-width of the band along edges.
     */
    private float handleTouchTolerance;

    private float minFrameSize;

    private float touchSlop;

    /**
     * Corners are numbered clockwise from top-left, edges follow in the same order, and center
     * moves the whole frame.
     */
    private static final int DRAG_NONE   = -1;
    private static final int DRAG_TL     = 0;
    private static final int DRAG_TR     = 1;
    private static final int DRAG_BR     = 2;
    private static final int DRAG_BL     = 3;
    private static final int DRAG_TOP    = 4;
    private static final int DRAG_RIGHT  = 5;
    private static final int DRAG_BOTTOM = 6;
    private static final int DRAG_LEFT   = 7;
    private static final int DRAG_CENTER = 100;

    private int dragMode = DRAG_NONE;
    /**
     * Position of the last applied move; deltas are measured from it.
     */
    private float lastTouchX, lastTouchY;

    private FrameChangeListener listener;

    private Bitmap cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft;
    /**
     * Distance by which corner bitmaps extend outside the frame.
     */
    private float handleOffset;

    public CropOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Sizes are given in dp and scaled to pixels, e.g. with density 3 the tolerance is 72 px
        // and the minimum frame is 144 px.
        float density = getResources().getDisplayMetrics().density;
        handleTouchTolerance = 24f * density;
        minFrameSize = 48f * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Translucent black dims the image outside the frame, and the grid uses translucent white
        // so it stays fainter than the opaque border.
        shadowPaint.setColor(0x99000000); 
        shadowPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f * density);

        gridPaint.setColor(0x66FFFFFF);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * density);

        handleOffset = 6f * density;
        
        // decodeResource returns null if a bitmap can't be decoded, so onDraw checks each bitmap
        // before drawing it.
        cornerTopLeft = BitmapFactory.decodeResource(getResources(), R.drawable.crop_top_left);
        cornerTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.crop_top_right);
        cornerBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.crop_bottom_right);
        cornerBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.crop_bottom_left);
    }

    /**
     * Re-maps the current normalized frame onto the new rect, so the same image area stays
     * selected after layout changes; the listener is not notified.
     */
    public void setImageDisplayRect(RectF rect) {
        imageRect.set(rect);
        updateFrameFromNormalized();
        invalidate();
    }

    public void setListener(FrameChangeListener l) {
        this.listener = l;
    }

    /**
     * CropParams gives origin and size in normalized units.
     */
    public void setNormalizedFrame(CropParams params) {
        setNormalizedRect(params.x, params.y, params.width, params.height);
    }

    /**
     * Converts origin plus size to edges, then clamps. For example, nx 0.8 with nw 0.5 gives right
     * 1.3, which is clamped to 1, leaving width 0.2. The listener is not notified.
     */
    public void setNormalizedRect(float nx, float ny, float nw, float nh) {
        normalizedFrame.set(nx, ny, nx + nw, ny + nh);
        clampNormalizedFrame();
        updateFrameFromNormalized();
        invalidate();
    }

    /**
     * Returns a copy so callers can't change internal state.
     */
    public RectF getNormalizedFrame() {
        return new RectF(normalizedFrame);
    }

    public RectF getFramePixelRect() {
        return new RectF(frameRect);
    }

    public RectF getImageDisplayRect() {
        return new RectF(imageRect);
    }

    /**
     * With type 2 and an 800x600 image, the ratio is 1.333; if no image rect is set yet, it falls
     * back to 1. Free mode leaves the current frame untouched and notifies nobody. Any positive
     * ratio replaces the frame with the largest centered frame of that ratio and reports it.
     */
    public void setRatioType(int ratioType) {
        this.ratioType = ratioType;
        // 1 = free, 2 = ratio of the displayed image
        if (ratioType == 1) {
            aspectRatio = 0f;
        } else if (ratioType == 2) {
            if (imageRect.width() > 0f && imageRect.height() > 0f) {
                aspectRatio = imageRect.width() / imageRect.height();
            } else {
                aspectRatio = 1.0f;
            }
        } else {
            aspectRatio = AspectRatios.getRatio(ratioType);
        }
        
        if (aspectRatio > 0f) {
            applyAspectRatio();
            updateFrameFromNormalized();
            notifyListener();
            invalidate();
        }
    }

    // ---- Internal layout ----

    private void updateFrameFromNormalized() {
        // While the image rect is empty, frameRect keeps its previous value. Example: image
        // (100,50)-(500,350) with normalized (0.25,0,0.75,1) gives frame (200,50)-(400,350).
        if (imageRect.isEmpty()) return;
        float iw = imageRect.width();
        float ih = imageRect.height();
        frameRect.set(
            imageRect.left + normalizedFrame.left * iw,
            imageRect.top + normalizedFrame.top * ih,
            imageRect.left + normalizedFrame.right * iw,
            imageRect.top + normalizedFrame.bottom * ih
        );
    }

    /**
     * This is the inverse mapping; the guard avoids dividing by zero, and the clamp afterwards
     * pulls rounding slips back into 0..1.
     */
    private void updateNormalizedFromFrame() {
        if (imageRect.isEmpty() || imageRect.width() <= 0 || imageRect.height() <= 0) return;
        float iw = imageRect.width();
        float ih = imageRect.height();
        normalizedFrame.set(
            (frameRect.left - imageRect.left) / iw,
            (frameRect.top - imageRect.top) / ih,
            (frameRect.right - imageRect.left) / iw,
            (frameRect.bottom - imageRect.top) / ih
        );
        clampNormalizedFrame();
    }

    /**
     * If clamping leaves no area, for example left 0.9 and right 0.9, the frame resets to the
     * whole image.
     */
    private void clampNormalizedFrame() {
        if (normalizedFrame.left < 0) normalizedFrame.left = 0;
        if (normalizedFrame.top < 0) normalizedFrame.top = 0;
        if (normalizedFrame.right > 1) normalizedFrame.right = 1;
        if (normalizedFrame.bottom > 1) normalizedFrame.bottom = 1;
        if (normalizedFrame.width() <= 0 || normalizedFrame.height() <= 0) {
            normalizedFrame.set(0f, 0f, 1f, 1f);
        }
    }

    /**
     * The frame is clamped to the image first, and then the minimum size is enforced by moving the
     * edge being dragged, so the opposite edge stays put. Example: when dragging left with right
     * at 400, the minimum of 144 puts left at 256.
     */
    private void clampFrameToImage() {
        if (frameRect.left < imageRect.left) frameRect.left = imageRect.left;
        if (frameRect.top < imageRect.top) frameRect.top = imageRect.top;
        if (frameRect.right > imageRect.right) frameRect.right = imageRect.right;
        if (frameRect.bottom > imageRect.bottom) frameRect.bottom = imageRect.bottom;

        if (frameRect.width() < minFrameSize) {
            if (dragMode == DRAG_LEFT || dragMode == DRAG_TL || dragMode == DRAG_BL) {
                frameRect.left = frameRect.right - minFrameSize;
            } else {
                frameRect.right = frameRect.left + minFrameSize;
            }
        }
        if (frameRect.height() < minFrameSize) {
            if (dragMode == DRAG_TOP || dragMode == DRAG_TL || dragMode == DRAG_TR) {
                frameRect.top = frameRect.bottom - minFrameSize;
            } else {
                frameRect.bottom = frameRect.top + minFrameSize;
            }
        }
    }

    /**
     * Builds the largest frame of the ratio that fits, centered in the image. Example: an 800x600
     * image at ratio 1 gives 800/600 > 1, so w becomes 600 and the frame is a 600x600 square
     * centered on the image.
     */
    private void applyAspectRatio() {
        if (aspectRatio <= 0 || imageRect.isEmpty()) return;

        float cx = imageRect.centerX();
        float cy = imageRect.centerY();
        float w = imageRect.width();
        float h = imageRect.height();

        if (w / h > aspectRatio) {
            w = h * aspectRatio;
        } else {
            h = w / aspectRatio;
        }

        frameRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        updateNormalizedFromFrame();
    }

    // ---- Hit Detection ----

    private int getTouchHandle(float x, float y) {
        // Corners are tested first, then edges, then the interior, so corners win where zones
        // overlap, and top and bottom win over left and right.
        if (isNearCorner(x, y, frameRect.left, frameRect.top)) return DRAG_TL;
        if (isNearCorner(x, y, frameRect.right, frameRect.top)) return DRAG_TR;
        if (isNearCorner(x, y, frameRect.right, frameRect.bottom)) return DRAG_BR;
        if (isNearCorner(x, y, frameRect.left, frameRect.bottom)) return DRAG_BL;

        if (isNearHorizontalEdge(x, y, frameRect.top)) return DRAG_TOP;
        if (isNearHorizontalEdge(x, y, frameRect.bottom)) return DRAG_BOTTOM;
        if (isNearVerticalEdge(x, y, frameRect.left)) return DRAG_LEFT;
        if (isNearVerticalEdge(x, y, frameRect.right)) return DRAG_RIGHT;

        if (frameRect.contains(x, y)) return DRAG_CENTER;
        return DRAG_NONE;
    }

    /**
     * The hit zone is a square with sides of twice the tolerance, centered on the corner.
     */
    private boolean isNearCorner(float x, float y, float cx, float cy) {
        return Math.abs(x - cx) <= handleTouchTolerance && Math.abs(y - cy) <= handleTouchTolerance;
    }

    /**
     * The band only counts within the frame's horizontal span.
     */
    private boolean isNearHorizontalEdge(float x, float y, float edgeY) {
        return Math.abs(y - edgeY) <= handleTouchTolerance
                && x >= frameRect.left && x <= frameRect.right;
    }

    private boolean isNearVerticalEdge(float x, float y, float edgeX) {
        return Math.abs(x - edgeX) <= handleTouchTolerance
                && y >= frameRect.top && y <= frameRect.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until frameRect has area, which needs an image rect.
        if (frameRect.isEmpty()) return;

        // The two rects have opposite winding, so under the path's default nonzero fill the frame
        // becomes a hole and only the image area outside the frame is shaded.
        clipPath.reset();
        clipPath.addRect(imageRect, Path.Direction.CW);
        clipPath.addRect(frameRect, Path.Direction.CCW);
        canvas.drawPath(clipPath, shadowPaint);

        float left = frameRect.left;
        float top = frameRect.top;
        float width = frameRect.width();
        float height = frameRect.height();
        
        // Two vertical and two horizontal lines split the frame into thirds.
        canvas.drawLine(left + width / 3f, top, left + width / 3f, top + height, gridPaint);
        canvas.drawLine(left + width * 2f / 3f, top, left + width * 2f / 3f, top + height, gridPaint);
        canvas.drawLine(left, top + height / 3f, left + width, top + height / 3f, gridPaint);
        canvas.drawLine(left, top + height * 2f / 3f, left + width, top + height * 2f / 3f, gridPaint);
        
        canvas.drawRect(frameRect, borderPaint);

        // Each bitmap's outer corner sits handleOffset outside the frame corner; the right and
        // bottom bitmaps are shifted back by their own width or height to achieve this.
        float h = handleOffset;
        
        if (cornerTopLeft != null) {
            canvas.drawBitmap(cornerTopLeft, 
                            frameRect.left - h, 
                            frameRect.top - h, 
                            bitmapPaint);
        }
        
        if (cornerTopRight != null) {
            canvas.drawBitmap(cornerTopRight, 
                            frameRect.right - cornerTopRight.getWidth() + h, 
                            frameRect.top - h, 
                            bitmapPaint);
        }
        
        if (cornerBottomRight != null) {
            canvas.drawBitmap(cornerBottomRight, 
                            frameRect.right - cornerBottomRight.getWidth() + h, 
                            frameRect.bottom - cornerBottomRight.getHeight() + h, 
                            bitmapPaint);
        }
        
        if (cornerBottomLeft != null) {
            canvas.drawBitmap(cornerBottomLeft, 
                            frameRect.left - h, 
                            frameRect.bottom - cornerBottomLeft.getHeight() + h, 
                            bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until an image rect is set, touches go to other views.
        if (imageRect.isEmpty()) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down event outside every zone returns false, so this gesture isn't consumed
                // here.
                dragMode = getTouchHandle(x, y);
                if (dragMode == DRAG_NONE) return false;
                lastTouchX = x;
                lastTouchY = y;
                // Stops ancestors from taking over the gesture once a drag starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_NONE) return false;

                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                // Tiny moves are consumed without updating the last position, so they add up until
                // the total is large enough to apply.
                if (Math.abs(dx) < 0.001f && Math.abs(dy) < 0.001f) return true;

                moveOrResize(dx, dy);
                lastTouchX = x;
                lastTouchY = y;
                // The pixel frame is already clamped, and the normalized form is recomputed from
                // it and clamped again.
                updateNormalizedFromFrame();
                notifyListener();
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag, so later moves are ignored until a new down event picks a handle.
                dragMode = DRAG_NONE;
                return true;
        }
        return false;
    }

    private void moveOrResize(float dx, float dy) {
        // The delta is clamped so the frame stays inside the image. Example: with frame right at
        // 450, image right at 500 and dx of 80, maxDx is 50, so the frame moves 50.
        if (dragMode == DRAG_CENTER) {
            float maxDx = imageRect.right - frameRect.right;
            float minDx = imageRect.left - frameRect.left;
            float maxDy = imageRect.bottom - frameRect.bottom;
            float minDy = imageRect.top - frameRect.top;
            dx = Math.max(minDx, Math.min(dx, maxDx));
            dy = Math.max(minDy, Math.min(dy, maxDy));
            frameRect.offset(dx, dy);
            return;
        }

        if (aspectRatio > 0) {
            resizeWithRatio(dx, dy);
        } else {
            resizeFrame(dx, dy);
        }
    }

    /**
     * Each handle shifts only its own edges by the delta, and size and bounds are enforced
     * afterwards.
     */
    private void resizeFrame(float dx, float dy) {
        switch (dragMode) {
            case DRAG_TL: frameRect.left += dx; frameRect.top += dy; break;
            case DRAG_TR: frameRect.right += dx; frameRect.top += dy; break;
            case DRAG_BR: frameRect.right += dx; frameRect.bottom += dy; break;
            case DRAG_BL: frameRect.left += dx; frameRect.bottom += dy; break;
            case DRAG_TOP: frameRect.top += dy; break;
            case DRAG_RIGHT: frameRect.right += dx; break;
            case DRAG_BOTTOM: frameRect.bottom += dy; break;
            case DRAG_LEFT: frameRect.left += dx; break;
        }
        clampFrameToImage();
    }

    /**
     * For corners, only the horizontal delta drives the size and the height is derived from the
     * ratio. Example: dragging top-left with width 300 and dx of -40 gives width 340, and at ratio
     * 4:3 a height of 255.
     */
    private void resizeWithRatio(float dx, float dy) {
        // The corner opposite to the dragged one stays fixed
        float anchorX, anchorY;
        switch (dragMode) {
            case DRAG_TL: anchorX = frameRect.right; anchorY = frameRect.bottom; break;
            case DRAG_TR: anchorX = frameRect.left; anchorY = frameRect.bottom; break;
            case DRAG_BR: anchorX = frameRect.left; anchorY = frameRect.top; break;
            case DRAG_BL: anchorX = frameRect.right; anchorY = frameRect.top; break;
            case DRAG_TOP:
            case DRAG_BOTTOM: adjustFrameToRatio(0, dy); return;
            case DRAG_LEFT:
            case DRAG_RIGHT: adjustFrameToRatio(dx, 0); return;
            default: return;
        }

        float newWidth = Math.abs(frameRect.right - frameRect.left);
        switch (dragMode) {
            case DRAG_TL: newWidth -= dx; break;
            case DRAG_TR: newWidth += dx; break;
            case DRAG_BL: newWidth -= dx; break;
            default: newWidth += dx; break;
        }
        // The minimum applies to width; the height follows from the ratio.
        if (newWidth < minFrameSize) newWidth = minFrameSize;
        float newHeight = newWidth / aspectRatio;

        // The room available from the fixed corner to the image edges in the drag direction.
        float maxWidth, maxHeight;
        switch (dragMode) {
            case DRAG_TL: maxWidth = anchorX - imageRect.left; maxHeight = anchorY - imageRect.top; break;
            case DRAG_TR: maxWidth = imageRect.right - anchorX; maxHeight = anchorY - imageRect.top; break;
            case DRAG_BR: maxWidth = imageRect.right - anchorX; maxHeight = imageRect.bottom - anchorY; break;
            case DRAG_BL: maxWidth = anchorX - imageRect.left; maxHeight = imageRect.bottom - anchorY; break;
            default: return;
        }

        // Width is capped first and height second, each time recomputing the other dimension so
        // the ratio holds.
        if (newWidth > maxWidth) {
            newWidth = maxWidth;
            newHeight = newWidth / aspectRatio;
        }
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
            newWidth = newHeight * aspectRatio;
        }

        switch (dragMode) {
            case DRAG_TL: frameRect.set(anchorX - newWidth, anchorY - newHeight, anchorX, anchorY); break;
            case DRAG_TR: frameRect.set(anchorX, anchorY - newHeight, anchorX + newWidth, anchorY); break;
            case DRAG_BR: frameRect.set(anchorX, anchorY, anchorX + newWidth, anchorY + newHeight); break;
            case DRAG_BL: frameRect.set(anchorX - newWidth, anchorY, anchorX, anchorY + newHeight); break;
        }
    }

    /**
     * Edge drags resize symmetrically about the center, so the delta counts twice. Example:
     * dragging the right edge by dx 10 on width 300 gives width 320 and height 320 divided by the
     * ratio.
     */
    private void adjustFrameToRatio(float dx, float dy) {
        float cx = frameRect.centerX();
        float cy = frameRect.centerY();
        float w = frameRect.width();
        float h = frameRect.height();

        if (dx != 0) {
            // Dragging left by a negative dx widens the frame, hence the subtraction.
            float neww = dragMode == DRAG_RIGHT ? w + dx * 2f : w - dx * 2f;
            if (neww < minFrameSize) neww = minFrameSize;
            float newh = neww / aspectRatio;
            frameRect.set(cx - neww/2, cy - newh/2, cx + neww/2, cy + newh/2);
        } else if (dy != 0) {
            float newh = dragMode == DRAG_BOTTOM ? h + dy * 2f : h - dy * 2f;
            if (newh < minFrameSize) newh = minFrameSize;
            float neww = newh * aspectRatio;
            frameRect.set(cx - neww/2, cy - newh/2, cx + neww/2, cy + newh/2);
        }

        // If the frame spills outside the image, it is scaled down about its center, never up, by
        // the factor that fits the image. It is then shifted back inside. Example: a frame 900
        // wide on an 800-wide image scales by 0.889.
        if (frameRect.left < imageRect.left || frameRect.top < imageRect.top
            || frameRect.right > imageRect.right || frameRect.bottom > imageRect.bottom) {
            float scaleX = (imageRect.right - imageRect.left) / frameRect.width();
            float scaleY = (imageRect.bottom - imageRect.top) / frameRect.height();
            float s = Math.min(scaleX, scaleY);
            if (s > 1) s = 1;
            float neww = frameRect.width() * s;
            float newh = frameRect.height() * s;
            frameRect.set(cx - neww/2, cy - newh/2, cx + neww/2, cy + newh/2);
            
            // At most one side per axis can overflow after scaling, so a single offset per axis is
            // enough.
            float offx = 0, offy = 0;
            if (frameRect.left < imageRect.left) offx = imageRect.left - frameRect.left;
            else if (frameRect.right > imageRect.right) offx = imageRect.right - frameRect.right;
            if (frameRect.top < imageRect.top) offy = imageRect.top - frameRect.top;
            else if (frameRect.bottom > imageRect.bottom) offy = imageRect.bottom - frameRect.bottom;
            frameRect.offset(offx, offy);
        }
    }

    private void notifyListener() {
        // Sends a copy, so the listener can keep or change it without affecting the view.
        if (listener != null) listener.onFrameChanged(new RectF(normalizedFrame));
    }
}
