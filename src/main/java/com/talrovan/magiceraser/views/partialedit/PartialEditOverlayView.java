/*
 * Draws control-point markers and an optional dimmed crop outline over the image, and turns
 * touches into point selection, adding, dragging and a long-press menu. The frame bounds are in
 * view pixels, while point positions and crop corners are fractions 0–1 of that frame, mapped as
 * frameLeft + fraction × width. Touches go through hitTestPoint on press, which selects or adds a
 * point, then through updatePointPosition on moves, reporting to the PointEditListener. setSession
 * must be called before drawing or touches do anything, and setFrameBounds must give a non-empty
 * frame before points are drawn or hit.
 */
package com.talrovan.magiceraser.views.partialedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talrovan.magiceraser.effects.partialedit.ControlPoint;

import pointedit.ControlPointSource;

/** Draws control-point markers and handles add / drag / long-press for PartialEditFragment. */
public class PartialEditOverlayView extends View {

    /** Callback interface for point lifecycle events. */
    public interface PointEditListener {
        /** Called while a pressed point is being dragged. */
        void onPointMoved(ControlPoint point);

        /** Called to create a new control point at the given normalised coordinates. */
        ControlPoint addPointAt(float x, float y);

        /** Called when a point is tapped to select it. */
        void onPointSelected(ControlPoint point);

        /** Called when a tap inside the image cannot add a point because max points is reached. */
        void onMaxPointsReached();

        /** Called when a point is long-pressed — show Reset / Remove menu. */
        void showPointMenu(ControlPoint point);
    }

    /**
     * Shared with the owning editor; this view writes the selection and point positions into it
     * directly.
     */
    private ControlPointSource editState;
    private PointEditListener listener;

    // ── Image frame (screen pixels) ──────────────────────────────────────────
    private float frameLeft   = 0f;
    private float frameTop    = 0f;
    private float frameRight  = 0f;
    private float frameBottom = 0f;

    // ── Long-press detection ─────────────────────────────────────────────────
    private static final float MOVE_THRESHOLD_FACTOR = 1.5f;

    /**
     * Where the press started, used for the touch-slop check that cancels the long press.
     */
    private float downX, downY;
    /**
     * The point under the current gesture, whether hit or newly added; null means moves are
     * ignored.
     */
    private ControlPoint pressedPoint;
    /**
     * Once the menu has shown, further moves no longer drag the point.
     */
    private boolean longPressTriggered;
    /**
     * System touch slop in pixels; moving further than this from the press cancels the long press.
     */
    private final int touchSlop;

    /**
     * Runs after the system long-press timeout unless moving past the slop, lifting or cancelling
     * removes it first.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (editState == null || listener == null || pressedPoint == null) return;
            longPressTriggered = true;
            listener.showPointMenu(pressedPoint);
        }
    };

    // ── Paints ───────────────────────────────────────────────────────────────
    private final Paint pointFillPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointRingPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cropPath = new Path();
    private final Path dimPath  = new Path();
    private float[] cropFrame; // 4 corners in image-normalised coordinates, as x, y pairs

    /**
     * Marker radius of 16 dp in pixels; ring width, label size and crop stroke width are derived
     * from it.
     */
    private final float pointRadius;

    public PartialEditOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pointRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                getResources().getDisplayMetrics());

        pointFillPaint.setColor(0xCC222222);
        pointFillPaint.setStyle(Paint.Style.FILL);

        pointRingPaint.setColor(0xFFFFFFFF);
        pointRingPaint.setStyle(Paint.Style.STROKE);
        pointRingPaint.setStrokeWidth(pointRadius * 0.18f);

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(pointRadius * 1.1f);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        dimPaint.setColor(0x99000000);
        dimPaint.setStyle(Paint.Style.FILL);

        cropStrokePaint.setColor(0xFFFFFFFF);
        cropStrokePaint.setStyle(Paint.Style.STROKE);
        cropStrokePaint.setStrokeWidth(pointRadius * 0.12f);
    }

    /** Attach edit state and listener before the view is used. */
    public void setSession(ControlPointSource editState, PointEditListener listener) {
        this.editState = editState;
        this.listener  = listener;
        invalidate();
    }

    /** Sets the image frame. Bounds are in view pixels. */
    public void setFrameBounds(float left, float top, float right, float bottom) {
        frameLeft   = left;
        frameTop    = top;
        frameRight  = right;
        frameBottom = bottom;
        invalidate();
    }

    /**
     * Sets the crop outline as four corners (x, y pairs) in image-normalised coordinates.
     * Anything other than eight values clears it.
     */
    public void setCropFrame(float[] corners) {
        // Keeps the passed array itself, and drops any length other than eight.
        this.cropFrame = (corners != null && corners.length == 8) ? corners : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editState == null) return;

        float w = frameRight  - frameLeft;
        float h = frameBottom - frameTop;
        // Without frame bounds there is nothing to map onto, so nothing is drawn.
        if (w <= 0 || h <= 0) return;

        // The crop overlay is drawn first so the markers sit on top of the dimming.
        drawCropOverlay(canvas, w, h);

        for (ControlPoint pt : editState.points) {
            // With frameLeft 0 and a width of 1080, posX 0.5 lands at x = 540.
            float sx = frameLeft + pt.posX * w;
            float sy = frameTop  + pt.posY * h;
            boolean selected = (pt == editState.selected);

            canvas.drawCircle(sx, sy, pointRadius, pointFillPaint);

            // The ring colour is set for every point because the same paint is shared by selected
            // and unselected markers.
            pointRingPaint.setColor(selected ? 0xFFFFD24A : 0xFFFFFFFF);
            canvas.drawCircle(sx, sy, pointRadius, pointRingPaint);

            // Shifts the baseline down by 0.35 of the text size so the label sits roughly centred
            // in the circle.
            float labelY = sy + labelPaint.getTextSize() * 0.35f;
            canvas.drawText(String.valueOf(pt.shortLabel()), sx, labelY, labelPaint);
        }
    }

    private void drawCropOverlay(Canvas canvas, float w, float h) {
        if (cropFrame == null) return;
        cropPath.reset();
        for (int i = 0; i < 4; i++) {
            float x = frameLeft + cropFrame[2 * i]     * w;
            float y = frameTop  + cropFrame[2 * i + 1] * h;
            if (i == 0) cropPath.moveTo(x, y);
            else        cropPath.lineTo(x, y);
        }
        cropPath.close();
        dimPath.reset();
        // The dimmed area is the whole frame minus the crop polygon, so only the outside of the
        // crop is darkened.
        dimPath.addRect(frameLeft, frameTop, frameRight, frameBottom, Path.Direction.CW);
        dimPath.op(cropPath, Path.Op.DIFFERENCE);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawPath(cropPath, cropStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editState == null || listener == null) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing may select an existing point or add a new one, and either becomes
                // pressedPoint, so the same gesture can drag a point it has just created.
                pressedPoint      = hitTestPoint(x, y);
                downX             = x;
                downY             = y;
                longPressTriggered = false;
                if (pressedPoint != null) {
                    // A long press is scheduled only when a point was hit or added.
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                // Consuming the press is needed to receive the moves and the release that follow.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressedPoint != null) {
                    // Moving past the slop only cancels the long press; dragging starts with the
                    // first move, even inside the slop.
                    if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                        removeCallbacks(longPressRunnable);
                    }
                    if (!longPressTriggered) {
                        updatePointPosition(pressedPoint, x, y);
                        listener.onPointMoved(pressedPoint);
                        invalidate();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture and cancels any pending long press.
                removeCallbacks(longPressRunnable);
                pressedPoint = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private ControlPoint hitTestPoint(float sx, float sy) {
        if (editState == null || listener == null) return null;
        float w = frameRight  - frameLeft;
        float h = frameBottom - frameTop;
        if (w <= 0 || h <= 0) return null;

        // Searches from the end of the list, so the point drawn last, and so on top, wins when
        // markers overlap.
        for (int i = editState.points.size() - 1; i >= 0; i--) {
            ControlPoint pt = editState.points.get(i);
            float px = frameLeft + pt.posX * w;
            float py = frameTop  + pt.posY * h;
            float dx = sx - px;
            float dy = sy - py;
            // Squared distance is compared with r² × 1.5, so the hit radius is about 1.22 r; with
            // r = 48 px a press within about 58.8 px counts.
            if (dx * dx + dy * dy <= pointRadius * pointRadius * MOVE_THRESHOLD_FACTOR) {
                editState.selected = pt;
                listener.onPointSelected(pt);
                invalidate();
                return pt;
            }
        }

        // A press outside the image frame neither selects nor adds a point.
        if (sx < frameLeft || sx > frameRight || sy < frameTop || sy > frameBottom) {
            return null;
        }

        if (!editState.canAddPoint()) {
            listener.onMaxPointsReached();
            return null;
        }

        // Converts the press to frame fractions for the new point; the clamp keeps results in 0–1
        // even on the frame edge.
        float origX = clamp01((sx - frameLeft) / w);
        float origY = clamp01((sy - frameTop)  / h);
        ControlPoint newPt = listener.addPointAt(origX, origY);
        invalidate();
        return newPt;
    }

    private void updatePointPosition(ControlPoint pt, float sx, float sy) {
        float w = frameRight  - frameLeft;
        float h = frameBottom - frameTop;
        if (w <= 0 || h <= 0) return;
        // Positions are clamped, so dragging past the frame keeps the point on its edge; a finger
        // left of the frame gives posX 0.
        pt.posX = clamp01((sx - frameLeft) / w);
        pt.posY = clamp01((sy - frameTop)  / h);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
