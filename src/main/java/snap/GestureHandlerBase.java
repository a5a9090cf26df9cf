/*
 * Feeds each event to a GestureDetector for single and double taps until a second finger lands,
 * and tracks everything else itself with a switch on the masked action. ACTION_DOWN resets scroll
 * and multi-touch state. The second pointer turns the gesture into a two-finger one, and
 * single-finger scrolling then stays off until the next ACTION_DOWN. ACTION_UP and ACTION_CANCEL
 * always call onGestureEnd, after onTransformEnd when a transform is running. currentEvent is set
 * only while onTouchEvent runs. onTouchEvent always returns true.
 */
package snap;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a view's touch stream into editor gestures: tap, double tap, one-finger scroll and the
 * two-finger transform (scale, rotation, pan). With the transform gesture enabled, two fingers
 * report the total scale and angle since they went down (onTransformBegin/onTransform/onTransformEnd);
 * otherwise each step is reported as onScale/onRotate/onMultiTouchPan once it passes its threshold.
 */
public abstract class GestureHandlerBase {
    private final GestureDetector detector;
    /**
     * Scaled touch slop in pixels. One finger must move farther than this from its down point
     * before scrolls are reported.
     */
    private final float touchSlop;
    private MotionEvent currentEvent;
    private float lastX, lastY, downX, downY;
    private boolean scrolling;
    private boolean transforming;
    private boolean multiTouch;
    /**
     * The start values are fixed when the second finger lands and serve transform mode. The last
     * values move only when a step is reported and serve step mode.
     */
    private float startSpan, startAngle, lastSpan, lastAngle, lastCx, lastCy;

    protected GestureHandlerBase(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return GestureHandlerBase.this.onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return GestureHandlerBase.this.onDoubleTap(e);
            }
        });
    }

    protected abstract boolean isTransformGestureEnabled();
    protected abstract boolean onDoubleTap(MotionEvent event);
    protected abstract boolean onSingleTap(MotionEvent event);
    protected abstract boolean onDown(MotionEvent event);
    protected abstract void onMove(MotionEvent event);
    protected abstract void onPointerDown(MotionEvent event);
    protected abstract void onScale(float scale, float centerX, float centerY);
    protected abstract void onRotate(float deltaDegrees);
    protected abstract void onScroll(float distanceX, float distanceY);
    protected abstract void onMultiTouchPan(float distanceX, float distanceY);
    protected abstract void onTransformBegin(float x, float y);
    protected abstract void onTransform(float scale, float angleDegrees, float centerX, float centerY);
    protected abstract void onTransformEnd();
    protected abstract void onGestureEnd();
    protected abstract float getRotateThreshold();
    protected abstract float getScaleThreshold();
    protected abstract float getPanThreshold();

    /** The event being handled, for hooks that hand it on. */
    protected MotionEvent getCurrentEvent() {
        return currentEvent;
    }

    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        // The detector still receives the second finger's ACTION_POINTER_DOWN, because multiTouch
        // is set after this call, but it receives no later events of that gesture.
        if (!multiTouch) detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                scrolling = false;
                multiTouch = false;
                onDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                // Only the second finger starts two-finger tracking. A third pointer reaches
                // onPointerDown but resets nothing.
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    scrolling = false;
                    startSpan = lastSpan = span(event);
                    startAngle = lastAngle = angle(event);
                    lastCx = (event.getX(0) + event.getX(1)) / 2f;
                    lastCy = (event.getY(0) + event.getY(1)) / 2f;
                    // The mode is chosen once per two-finger start, so a change to
                    // isTransformGestureEnabled applies from the next second-finger down.
                    transforming = isTransformGestureEnabled();
                    if (transforming) onTransformBegin(lastCx, lastCy);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                // With multiTouch set but only one finger left, moves reach onMove only.
                if (event.getPointerCount() >= 2 && multiTouch) {
                    handleTwoFingers(event);
                } else if (!multiTouch) {
                    float x = event.getX(), y = event.getY();
                    // The first scroll step covers everything since the down point, because lastX
                    // starts there: with a slop of 8 px and a move of 12 px right, onScroll gets
                    // (-12, 0).
                    if (!scrolling && Math.hypot(x - downX, y - downY) > touchSlop) scrolling = true;
                    if (scrolling) {
                        onScroll(lastX - x, lastY - y);
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // On ACTION_POINTER_UP the count still includes the lifting finger, so 2 means two
                // fingers are dropping to one. multiTouch stays set.
                if (event.getPointerCount() == 2 && transforming) {
                    transforming = false;
                    onTransformEnd();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (transforming) {
                    transforming = false;
                    onTransformEnd();
                }
                onGestureEnd();
                multiTouch = false;
                break;
        }
        // Cleared so getCurrentEvent returns null outside dispatch.
        currentEvent = null;
        return true;
    }

    private void handleTwoFingers(MotionEvent event) {
        float span = span(event);
        float angle = angle(event);
        float cx = (event.getX(0) + event.getX(1)) / 2f;
        float cy = (event.getY(0) + event.getY(1)) / 2f;
        // Transform mode reports totals since the fingers went down. Fingers that started 200 px
        // apart and are now 300 px apart give a scale of 1.5, and a start span of 0 gives 1.
        if (transforming) {
            // screen y points down: a counter-clockwise turn of the fingers is a positive angle
            float total = wrap(startAngle - angle);
            onTransform(startSpan > 0f ? span / startSpan : 1f, total, cx, cy);
            return;
        }
        // The scale threshold is in percent. With a threshold of 5 and a reference of 200, a span
        // of 209 (4.5%) is ignored, while 210 is reported as 1.05 and becomes the new reference.
        if (lastSpan > 0f && Math.abs(span / lastSpan - 1f) * 100f >= getScaleThreshold()) {
            onScale(span / lastSpan, cx, cy);
            lastSpan = span;
        }
        // Scale, rotation and pan each keep their own reference, so small changes build up until
        // one passes its threshold. Here delta is the current angle minus the last one, wrapped.
        float delta = wrap(angle - lastAngle);
        if (Math.abs(delta) >= getRotateThreshold()) {
            onRotate(delta);
            lastAngle = angle;
        }
        if (Math.hypot(cx - lastCx, cy - lastCy) >= getPanThreshold()) {
            // The pan distance is the previous centre minus the current one, the same sign
            // convention as onScroll.
            onMultiTouchPan(lastCx - cx, lastCy - cy);
            lastCx = cx;
            lastCy = cy;
        }
    }

    private static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    /**
     * Brings an angle into the range -180 to 180, so crossing the atan2 seam counts as a small
     * turn: going from 170 to -170 gives -340, which wraps to 20.
     */
    private static float wrap(float deg) {
        while (deg > 180f) deg -= 360f;
        while (deg < -180f) deg += 360f;
        return deg;
    }
}
