package app.reshape;

import android.graphics.PointF;

import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;

import java.util.ArrayList;
import java.util.List;

/** Mutable liquify stroke list plus the tool's brush settings. */
public final class ReshapeStrokes {
    /**
     * Committed strokes. ReshapeEditRenderer copies this list and pendingStrokes while
     * synchronized on this object.
     */
    public final List<ReshapeStroke> strokes = new ArrayList<>();
    public final List<ReshapeStroke> pendingStrokes = new ArrayList<>();
    public ReshapeMode mode = ReshapeMode.PUSH;

    // Brush settings (radius is kept in pixels).
    public float radius = brushSizeToPixels(50f);
    public float strength = 0.2f, falloff = 0.5f, spread = 0.6f;

    public float dragX, dragY;
    public PointF lastPoint;

    /** Clamps a value into the inclusive range [min, max]. */
    private static float clampRange(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Clamps a value into the unit range [0, 1]. */
    private static float clamp01(float value) {
        return clampRange(value, 0f, 1f);
    }

    /** Scales a brush radius down to a stroke radius. */
    private static float toStrokeRadius(float size) {
        // The floor keeps the radius above zero; a size of 100 becomes 74.
        return Math.max(0.0001f, size * 0.74f);
    }

    /** Builds a push stroke at the midpoint of {@code from}-{@code current}, moving by their difference. */
    public static ReshapeStroke createMoveStroke(PointF from, PointF current, float size, float strength) {
        if (current == null) return null;
        // Amount is capped at 0.19.
        float amount = clamp01(strength) * 0.19f;
        float radiusPixels = toStrokeRadius(size);
        // The offset points from current back to from: dragging (100,100) to (110,100) gives
        // centre (105,100) and offset (-10,0).
        return new ReshapeStroke(
                (from.x + current.x) * 0.5f,
                (from.y + current.y) * 0.5f,
                from.x - current.x,
                from.y - current.y,
                radiusPixels,
                amount,
                ReshapeMode.PUSH);
    }

    /** Builds a restore stroke that relaxes the warp back toward identity. */
    public static ReshapeStroke createRestoreStroke(PointF center, float size, float strength) {
        float amount = clamp01(strength);
        if (amount <= 0f || size <= 0.0001f) return null;
        // Unlike the other strokes, the radius is not scaled by 0.74. Amount spans 0.04 to 0.22,
        // e.g. 0.13 at strength 0.5.
        return new ReshapeStroke(center.x, center.y, 0f, 0f, Math.max(0.0001f, size), amount * 0.18f + 0.04f,
                ReshapeMode.RESTORE);
    }

    /** Builds a swell (bloat/pucker) stroke; negative {@code direction} puckers inward. */
    public static ReshapeStroke createSwellStroke(PointF center, float size, float direction, float strength) {
        if (center == null) return null;
        float directional = clampRange(direction, -1f, 1f);
        if (Math.abs(directional) <= 0.0001f || size <= 0.0001f) return null;
        // Bloat is boosted and pucker damped: at strength 0.5, direction 1 gives 0.85 and
        // direction -1 gives -0.325.
        float signedStrength = directional * clamp01(strength) * (directional >= 0f ? 1.7f : 0.65f);
        return new ReshapeStroke(
                center.x,
                center.y,
                0f,
                0f,
                toStrokeRadius(size),
                signedStrength,
                ReshapeMode.SWELL);
    }

    /** Builds a twirl stroke; the sign of {@code direction} sets the spin. */
    public static ReshapeStroke createTwirlStroke(PointF center, float size, float direction, float strength) {
        if (center == null) return null;
        float directional = clampRange(direction, -1f, 1f);
        if (Math.abs(directional) <= 0.0001f || size <= 0.0001f) return null;
        // At strength 0.5 and direction -1 the stroke value is about -63.66.
        float angle = clamp01(strength) * 127.32395f;
        return new ReshapeStroke(
                center.x,
                center.y,
                0f,
                0f,
                toStrokeRadius(size),
                directional * angle,
                ReshapeMode.TWIRL);
    }

    /** Maps a 0-100 brush size to a 24-660 px radius. */
    public static float brushSizeToPixels(float size) {
        // The 1.7 exponent gives finer control at small sizes: 0 maps to 24 px and 100 maps to 660
        // px.
        return 24f + (float) Math.pow(clamp01((size - 0f) / 100f), 1.7f) * 636f;
    }

    /** Inverse of {@link #brushSizeToPixels}: maps a pixel radius back to a 0-100 brush size. */
    public static float pixelsToBrushSize(float pixels) {
        // Inputs outside 24-660 px are clamped to sizes 0 and 100.
        return (float) Math.pow((clampRange(pixels, 24f, 660f) - 24f) / Math.max(1f, 636f), 1f / 1.7f) * 100f;
    }

    public void clearPending() { pendingStrokes.clear(); }

    public void commitPending() {
        if (pendingStrokes.isEmpty()) return;
        // Pending strokes are committed as copies, in order, and then dropped.
        for (ReshapeStroke stroke : pendingStrokes) strokes.add(stroke.clone());
        pendingStrokes.clear();
    }

    public boolean hasStrokes() { return !strokes.isEmpty() || !pendingStrokes.isEmpty(); }
    public boolean isEmpty() { return strokes.isEmpty() && pendingStrokes.isEmpty(); }

    /** Removes and returns the newest committed stroke matching {@code mode} near ({@code x}, {@code y}). */
    public ReshapeStroke takeMatchingStroke(ReshapeMode mode, float x, float y, float radius) {
        // Searches newest first. The hit test is a square of half-width radius, not a circle, and
        // the !(d > radius) form lets a NaN distance count as a hit.
        for (int i = strokes.size() - 1; i >= 0; i--) {
            ReshapeStroke stroke = strokes.get(i);
            if (stroke != null && stroke.mode == mode
                    && !(Math.abs(stroke.centerX - x) > radius)
                    && !(Math.abs(stroke.centerY - y) > radius)) return strokes.remove(i);
        }
        return null;
    }

    public void clearAll() { strokes.clear(); pendingStrokes.clear(); }

    public void restoreStrokes(List<ReshapeStroke> source) {
        strokes.clear();
        // The committed list is replaced with copies and any pending strokes are discarded.
        for (ReshapeStroke stroke : source) strokes.add(stroke.clone());
        pendingStrokes.clear();
    }

    public List<ReshapeStroke> copyStrokes() {
        // Deep copy of committed strokes only; pending strokes are not included.
        List<ReshapeStroke> copy = new ArrayList<>(strokes.size());
        for (ReshapeStroke stroke : strokes) copy.add(stroke.clone());
        return copy;
    }
}
