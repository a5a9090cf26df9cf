/*
 * Describes a vector shape (line, zigzag, arrow, ellipse, polygons or spline) as a list of anchor
 * points plus stroke, fill, arrow-head and zigzag settings, and serializes the two enums to short
 * string keys through Jackson. boundingRect is the core geometry: it picks a shape-specific way to
 * measure the drawn extent, sampling the spline curve, adding arrow-head barbs or projecting a
 * rotated ellipse, and otherwise boxing the raw anchors. normalizedAnchors and
 * syncVisibleParamsToAnchors both build on that rectangle, one re-expressing anchors relative to
 * its top-left and the other writing its size and centre into the visible parameters. clone,
 * equals and hashCode all treat anchors by coordinate value rather than by PointF identity.
 */
package com.talrovan.magiceraser.data.models.materials;

import android.graphics.PointF;
import android.graphics.RectF;

import com.talrovan.magiceraser.data.models.features.CanScaleEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class VectorShapeMaterial extends MaterialBase implements CanScaleEdge {
    /**
     * The key is what Jackson writes and reads for this enum, so renaming a key changes stored
     * data.
     */
    public enum ShapeKind {
        LINE("line"),
        ZIGZAG("zigzag"),
        ARROW("arrow"),
        RECTANGLE("rectangle"),
        CIRCLE("circle"),
        TRIANGLE("triangle"),
        PENTAGON("pentagon"),
        HEXAGON("hexagon"),
        SPLINE("spline");

        private final String key;

        ShapeKind(String key) {
            this.key = key;
        }

        @JsonValue public String getKey() { return key; }

        @JsonCreator
        public static ShapeKind fromKey(String key) {
            // A null or unrecognised key falls back to LINE rather than failing, so bad input
            // still yields a usable shape.
            if (key == null) return LINE;
            switch (key) {
                case "zigzag": return ZIGZAG;
                case "arrow": return ARROW;
                case "rectangle": return RECTANGLE;
                case "circle": return CIRCLE;
                case "triangle": return TRIANGLE;
                case "pentagon": return PENTAGON;
                case "hexagon": return HEXAGON;
                case "spline": return SPLINE;
                case "line":
                default: return LINE;
            }
        }
    }

    public enum ArrowHeadMode {
        NONE("none"),
        END("end"),
        BOTH("both");

        private final String key;

        ArrowHeadMode(String key) {
            this.key = key;
        }

        @JsonValue public String getKey() { return key; }

        @JsonCreator
        public static ArrowHeadMode fromKey(String key) {
            // A null or unknown key becomes END, the same mode that configureDefaults picks.
            if (key == null) return END;
            switch (key) {
                case "none": return NONE;
                case "both": return BOTH;
                case "end":
                default: return END;
            }
        }
    }

    public ShapeKind shapeKind;
    /**
     * How anchors are read depends on shapeKind: ARROW uses indexes 0 and 1 as start and end,
     * CIRCLE uses either centre plus two axis points or four rim points, and SPLINE treats them as
     * curve control points.
     */
    public List<PointF> anchors;

    public boolean isStrokeEnabled;
    public int strokeColor;
    public float strokeWidth;
    public float strokeOpacity;
    public List<Float> dashPattern;

    public boolean isFillEnabled;
    public int fillColor;
    public float fillOpacity;

    public float arrowHeadLength;
    public float arrowHeadAngleDeg;
    public ArrowHeadMode arrowHeadMode;

    public float zigzagAmplitude;
    public float zigzagWavelength;

    /**
     * Both short constructors share configureDefaults, which sets strokeWidth to 10 and sizes the
     * arrow head and zigzag.
     */
    public VectorShapeMaterial() {
        configureDefaults(10f);
    }

    public VectorShapeMaterial(int width, int height) {
        super(width, height);
        configureDefaults(10f);
    }

    /**
     * Null shapeKind and arrowHeadMode fall back to LINE and END, and both lists are copied, so
     * the caller can keep mutating its own lists and points without touching this shape.
     */
    public VectorShapeMaterial(ShapeKind shapeKind,
                               List<PointF> anchors,
                               boolean isStrokeEnabled,
                               int strokeColor,
                               float strokeWidth,
                               float strokeOpacity,
                               List<Float> dashPattern,
                               boolean isFillEnabled,
                               int fillColor,
                               float fillOpacity,
                               float arrowHeadLength,
                               float arrowHeadAngleDeg,
                               ArrowHeadMode arrowHeadMode,
                               float zigzagAmplitude,
                               float zigzagWavelength) {
        this.shapeKind = shapeKind != null ? shapeKind : ShapeKind.LINE;
        this.anchors = anchors != null ? copyAnchors(anchors) : new ArrayList<>();
        this.isStrokeEnabled = isStrokeEnabled;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.strokeOpacity = strokeOpacity;
        this.dashPattern = dashPattern != null ? new ArrayList<>(dashPattern) : new ArrayList<>();
        this.isFillEnabled = isFillEnabled;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.arrowHeadLength = arrowHeadLength;
        this.arrowHeadAngleDeg = arrowHeadAngleDeg;
        this.arrowHeadMode = arrowHeadMode != null ? arrowHeadMode : ArrowHeadMode.END;
        this.zigzagAmplitude = zigzagAmplitude;
        this.zigzagWavelength = zigzagWavelength;
    }

    private void configureDefaults(float density) {
        shapeKind = ShapeKind.LINE;
        anchors = new ArrayList<>();
        isStrokeEnabled = true;
        // Colours are packed ARGB ints: opaque black stroke and opaque white fill.
        strokeColor = 0xFF000000;
        strokeWidth = density;
        strokeOpacity = 1f;
        dashPattern = new ArrayList<>();
        isFillEnabled = false;
        fillColor = 0xFFFFFFFF;
        fillOpacity = 1f;
        arrowHeadLength = 28f;
        arrowHeadAngleDeg = 40f;
        arrowHeadMode = ArrowHeadMode.END;
        zigzagAmplitude = 12f;
        zigzagWavelength = 40f;
    }

    /**
     * Creates new PointF objects rather than copying references, because PointF is mutable and
     * sharing it would let edits leak between shapes; a null list yields an empty one.
     */
    private static List<PointF> copyAnchors(List<PointF> anchors) {
        List<PointF> copied = new ArrayList<>();
        if (anchors == null) return copied;
        for (PointF anchor : anchors) {
            copied.add(new PointF(anchor.x, anchor.y));
        }
        return copied;
    }

    @Override
    public VectorShapeMaterial clone() {
        // Lists are replaced after super.clone so the clone never shares anchor points or the dash
        // list with this instance; a null anchors list becomes empty in the clone.
        VectorShapeMaterial clone = (VectorShapeMaterial) super.clone();
        clone.shapeKind = shapeKind;
        clone.anchors = copyAnchors(anchors);
        clone.isStrokeEnabled = isStrokeEnabled;
        clone.strokeColor = strokeColor;
        clone.strokeWidth = strokeWidth;
        clone.strokeOpacity = strokeOpacity;
        clone.dashPattern = dashPattern != null ? new ArrayList<>(dashPattern) : new ArrayList<>();
        clone.isFillEnabled = isFillEnabled;
        clone.fillColor = fillColor;
        clone.fillOpacity = fillOpacity;
        clone.arrowHeadLength = arrowHeadLength;
        clone.arrowHeadAngleDeg = arrowHeadAngleDeg;
        clone.arrowHeadMode = arrowHeadMode;
        clone.zigzagAmplitude = zigzagAmplitude;
        clone.zigzagWavelength = zigzagWavelength;
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance is never equal to a plain
        // VectorShapeMaterial.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        VectorShapeMaterial that = (VectorShapeMaterial) o;
        // Float.compare treats NaN as equal to NaN but 0f and -0f as different, which matches the
        // floatToIntBits-based hashing below.
        return isStrokeEnabled == that.isStrokeEnabled
                && strokeColor == that.strokeColor
                && Float.compare(that.strokeWidth, strokeWidth) == 0
                && Float.compare(that.strokeOpacity, strokeOpacity) == 0
                && isFillEnabled == that.isFillEnabled
                && fillColor == that.fillColor
                && Float.compare(that.fillOpacity, fillOpacity) == 0
                && Float.compare(that.arrowHeadLength, arrowHeadLength) == 0
                && Float.compare(that.arrowHeadAngleDeg, arrowHeadAngleDeg) == 0
                && Float.compare(that.zigzagAmplitude, zigzagAmplitude) == 0
                && Float.compare(that.zigzagWavelength, zigzagWavelength) == 0
                && shapeKind == that.shapeKind
                && arrowHeadMode == that.arrowHeadMode
                && anchorsEquals(anchors, that.anchors)
                && Objects.equals(dashPattern, that.dashPattern);
    }

    @Override
    public int hashCode() {
        // Anchors go through anchorsHash instead of the list hash so that the hash follows
        // coordinates the same way anchorsEquals does; boxed floats hash by their bits, consistent
        // with Float.compare.
        return Objects.hash(super.hashCode(), shapeKind, arrowHeadMode, isStrokeEnabled, strokeColor, strokeWidth,
                strokeOpacity, dashPattern, isFillEnabled, fillColor, fillOpacity, arrowHeadLength, arrowHeadAngleDeg,
                zigzagAmplitude, zigzagWavelength, anchorsHash(anchors));
    }

    /**
     * Compares point by point by coordinate value, so two lists holding distinct PointF objects
     * with the same x and y are equal.
     */
    private static boolean anchorsEquals(List<PointF> left, List<PointF> right) {
        if (left == right) return true;
        if (left == null || right == null || left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            PointF a = left.get(i);
            PointF b = right.get(i);
            if (Float.compare(a.x, b.x) != 0 || Float.compare(a.y, b.y) != 0) return false;
        }
        return true;
    }

    /**
     * Uses the 31-multiplier list scheme but mixes x and y separately; a null list hashes to 0
     * while an empty list hashes to 1.
     */
    private static int anchorsHash(List<PointF> anchors) {
        if (anchors == null) return 0;
        int result = 1;
        for (PointF pointF : anchors) {
            result = 31 * result + Float.floatToIntBits(pointF.x);
            result = 31 * result + Float.floatToIntBits(pointF.y);
        }
        return result;
    }

    /**
     * Pairs anchors shifted into a rectangle's local space with that rectangle, so callers can map
     * them back by adding rect.left and rect.top.
     */
    public static final class NormalizedAnchors {
        public final List<PointF> anchors;
        public final RectF rect;

        public NormalizedAnchors(List<PointF> anchors, RectF rect) {
            this.anchors = anchors;
            this.rect = rect;
        }
    }

    /**
     * Fewer than two anchors return a new list holding the same PointF objects, not a curve.
     */
    public static List<PointF> catmullRomPoints(List<PointF> anchors, int segmentsPerEdge) {
        if (anchors == null || anchors.size() < 2) {
            return anchors != null ? new ArrayList<>(anchors) : new ArrayList<>();
        }
        // At least 2 samples per edge. Non-final segments emit t = 0 up to (samples-1)/samples and
        // the final segment also emits t = 1, so each shared anchor appears once: 3 anchors at 24
        // samples give 2*24+1 = 49 points, matching the capacity.
        int samples = Math.max(2, segmentsPerEdge);
        List<PointF> out = new ArrayList<>((anchors.size() - 1) * samples + 1);
        for (int i = 0; i < anchors.size() - 1; i++) {
            // At the ends the neighbour is the endpoint itself, so the first tangent is
            // 0.6*(p2-p1) and the curve passes through every anchor, starting at the first and
            // ending at the last.
            PointF p0 = i == 0 ? anchors.get(i) : anchors.get(i - 1);
            PointF p1 = anchors.get(i);
            PointF p2 = anchors.get(i + 1);
            PointF p3 = i + 2 < anchors.size() ? anchors.get(i + 2) : anchors.get(i + 1);

            // Tangents at p1 and p2, scaled by the tension factor
            float tension = 0.6f;
            float m1x = (p2.x - p0.x) * tension;
            float m1y = (p2.y - p0.y) * tension;
            float m2x = (p3.x - p1.x) * tension;
            float m2y = (p3.y - p1.y) * tension;

            int steps = i == anchors.size() - 2 ? samples : samples - 1;
            for (int s = 0; s <= steps; s++) {
                // At t = 0 only h00 is non-zero, giving p1; at t = 1 only h01 is non-zero, giving
                // p2.
                float t = s / (float) samples;
                float t2 = t * t;
                float t3 = t2 * t;
                // Cubic Hermite basis functions
                float threeT2 = 3f * t2;
                float h00 = t3 * 2f - threeT2 + 1f;
                float h10 = t3 - 2f * t2 + t;
                float h01 = -2f * t3 + threeT2;
                float h11 = t3 - t2;
                float x = p1.x * h00 + h10 * m1x + p2.x * h01 + h11 * m2x;
                float y = h00 * p1.y + h10 * m1y + h01 * p2.y + h11 * m2y;
                out.add(new PointF(x, y));
            }
        }
        return out;
    }

    public RectF boundingRect(float toleranceInPx) {
        // An empty or null anchor list returns the zero rectangle without applying the tolerance.
        if (anchors == null || anchors.isEmpty()) {
            return new RectF();
        }

        PointF first = anchors.get(0);
        float minX = first.x;
        float maxX = first.x;
        float minY = first.y;
        float maxY = first.y;

        // The spline is measured on its sampled curve, because the curve can bulge past its
        // control points and an anchor-only box would clip it.
        if (shapeKind == ShapeKind.SPLINE && anchors.size() >= 2) {
            List<PointF> curve = catmullRomPoints(anchors, 24);
            if (curve.isEmpty()) {
                return new RectF();
            }
            minX = curve.get(0).x;
            maxX = minX;
            minY = curve.get(0).y;
            maxY = minY;
            for (int i = 1; i < curve.size(); i++) {
                PointF point = curve.get(i);
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }
            return expandRect(new RectF(minX, minY, maxX, maxY), toleranceInPx);
        }

        if (shapeKind == ShapeKind.ARROW && arrowHeadMode != ArrowHeadMode.NONE && anchors.size() >= 2) {
            PointF start = anchors.get(0);
            PointF end = anchors.get(1);
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            // Clamping the length to 1 avoids dividing by zero when start equals end; the unit
            // vector is then zero and both barbs collapse onto the end point.
            float length = Math.max(1f, (float) Math.hypot(dx, dy));
            float ux = dx / length;
            float uy = dy / length;
            // The head is never shorter than three stroke widths. With the defaults, length 28 and
            // stroke 10 give headLength 30, and tan(20 degrees)*30 is about 10.9, below 1.5*10, so
            // headWidth becomes 15.
            float headLength = Math.max(arrowHeadLength, strokeWidth * 3f);
            // Half of the head angle, converted to radians
            float headWidth = Math.max((float) Math.tan(Math.max(arrowHeadAngleDeg, 10f) * (float) Math.PI / 360f) * headLength, strokeWidth * 1.5f);
            // Each barb sits headLength back from the tip along the shaft, offset by headWidth
            // along the perpendicular (-uy, ux) on either side.
            PointF head1 = new PointF(end.x - ux * headLength + (-uy * headWidth), end.y - uy * headLength + (ux * headWidth));
            PointF head2 = new PointF(end.x - ux * headLength - (-uy * headWidth), end.y - uy * headLength - (ux * headWidth));

            minX = Math.min(Math.min(start.x, end.x), Math.min(head1.x, head2.x));
            maxX = Math.max(Math.max(start.x, end.x), Math.max(head1.x, head2.x));
            minY = Math.min(Math.min(start.y, end.y), Math.min(head1.y, head2.y));
            maxY = Math.max(Math.max(start.y, end.y), Math.max(head1.y, head2.y));

            if (arrowHeadMode == ArrowHeadMode.BOTH) {
                PointF startHead1 = new PointF(start.x + ux * headLength + (-uy * headWidth), start.y + uy * headLength + (ux * headWidth));
                PointF startHead2 = new PointF(start.x + ux * headLength - (-uy * headWidth), start.y + uy * headLength - (ux * headWidth));
                minX = Math.min(minX, Math.min(startHead1.x, startHead2.x));
                maxX = Math.max(maxX, Math.max(startHead1.x, startHead2.x));
                minY = Math.min(minY, Math.min(startHead1.y, startHead2.y));
                maxY = Math.max(maxY, Math.max(startHead1.y, startHead2.y));
            }

            // The tolerance is raised to at least half the stroke width so the thick shaft and
            // barbs are not cut off.
            return expandRect(new RectF(minX, minY, maxX, maxY), Math.max(toleranceInPx, strokeWidth * 0.5f));
        }

        // CIRCLE with fewer than three anchors is not handled here and falls through to the plain
        // anchor box below.
        if ((shapeKind == ShapeKind.CIRCLE) && anchors.size() >= 3) {
            float cx;
            float cy;
            float straightDx;
            float straightDy;
            float baseRadiusX;
            float baseRadiusY;
            // With four or more anchors the first four are read as top, right, bottom, left: the
            // centre is their mean, the x radius runs to the right point and the y radius to the
            // top point.
            if (anchors.size() >= 4) {
                PointF top = anchors.get(0);
                PointF right = anchors.get(1);
                PointF bottom = anchors.get(2);
                PointF left = anchors.get(3);
                cx = (top.x + right.x + bottom.x + left.x) / 4f;
                cy = (top.y + right.y + bottom.y + left.y) / 4f;
                straightDx = right.x - cx;
                straightDy = right.y - cy;
                baseRadiusX = (float) Math.hypot(straightDx, straightDy);
                baseRadiusY = (float) Math.hypot(top.x - cx, top.y - cy);
            } else {
                PointF center = anchors.get(0);
                PointF aStraightAnchor = anchors.get(1);
                PointF bPerpAnchor = anchors.get(2);
                cx = center.x;
                cy = center.y;
                straightDx = aStraightAnchor.x - cx;
                straightDy = aStraightAnchor.y - cy;
                baseRadiusX = (float) Math.hypot(straightDx, straightDy);
                baseRadiusY = (float) Math.hypot(bPerpAnchor.x - cx, bPerpAnchor.y - cy);
            }

            // Radii are at least 1 so a collapsed ellipse still has a non-empty box.
            float radiusX = Math.max(1f, baseRadiusX);
            float radiusY = Math.max(1f, baseRadiusY);
            // Axis-aligned extents of the rotated ellipse
            float straightLen = (float) Math.hypot(straightDx, straightDy);
            // The x-radius direction sets the ellipse rotation; when it is shorter than 1e-4 the
            // ellipse is treated as axis-aligned.
            float ux = straightLen > 1e-4f ? straightDx / straightLen : 1f;
            float uy = straightLen > 1e-4f ? straightDy / straightLen : 0f;
            // Projects the rotated ellipse onto each axis: with rx 10, ry 5 and the axis along x,
            // extentX is 10 and extentY is 5; turned 90 degrees they swap.
            float extentX = (float) Math.sqrt((radiusX * radiusX) * ux * ux + (radiusY * radiusY) * uy * uy);
            float extentY = (float) Math.sqrt((radiusX * radiusX) * uy * uy + (radiusY * radiusY) * ux * ux);
            minX = cx - extentX;
            maxX = cx + extentX;
            minY = cy - extentY;
            maxY = cy + extentY;
            return expandRect(new RectF(minX, minY, maxX, maxY), toleranceInPx);
        }

        // Every other case boxes the raw anchors, including ARROW with mode NONE or one anchor.
        // Zigzag amplitude is not counted here; resolveRenderPadding is where it enters.
        for (int i = 1; i < anchors.size(); i++) {
            PointF point = anchors.get(i);
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }

        return expandRect(new RectF(minX, minY, maxX, maxY), toleranceInPx);
    }

    /**
     * Grows every side by the tolerance; a negative tolerance shrinks the rectangle instead.
     */
    private static RectF expandRect(RectF rect, float toleranceInPx) {
        return new RectF(
                rect.left - toleranceInPx,
                rect.top - toleranceInPx,
                rect.right + toleranceInPx,
                rect.bottom + toleranceInPx
        );
    }

    /**
     * The rectangle includes the tolerance, so anchors land that far in from the origin: a LINE
     * from (100,50) to (200,80) with tolerance 5 gives rect left 95, top 45 and anchors (5,5) and
     * (105,35). Only anchors are shifted, not spline samples.
     */
    public NormalizedAnchors normalizedAnchors(float toleranceInPx) {
        RectF rect = boundingRect(toleranceInPx);
        List<PointF> normalized = new ArrayList<>();
        if (anchors == null) {
            return new NormalizedAnchors(normalized, rect);
        }
        for (PointF anchor : anchors) {
            normalized.add(new PointF(anchor.x - rect.left, anchor.y - rect.top));
        }
        return new NormalizedAnchors(normalized, rect);
    }

    /**
     * The base padding is half the stroke width, but never less than 2 px. With defaults of stroke
     * 10, an arrow needs max(5, 15+5) = 20 and a zigzag needs max(5, 12+5) = 17.
     */
    public float resolveRenderPadding() {
        float padding = Math.max(strokeWidth * 0.5f, 2f);
        if (shapeKind == ShapeKind.ARROW && arrowHeadMode != ArrowHeadMode.NONE) {
            float headLength = Math.max(arrowHeadLength, strokeWidth * 3f);
            float headWidth = Math.max((float) Math.tan(Math.max(arrowHeadAngleDeg, 10f) * (float) Math.PI / 360f) * headLength, strokeWidth * 1.5f);
            padding = Math.max(padding, headWidth + strokeWidth * 0.5f);
        }
        if (shapeKind == ShapeKind.ZIGZAG) {
            padding = Math.max(padding, zigzagAmplitude + strokeWidth * 0.5f);
        }
        if (shapeKind == ShapeKind.SPLINE) {
            padding = Math.max(padding, strokeWidth);
        }
        return padding;
    }

    /**
     * Writes the rounded rectangle size, at least 1 in each dimension, and its centre into the
     * object returned by getVisibleParams. A rect from 95 to 205 gives width 110 and x 150.
     */
    public void syncVisibleParamsToAnchors(float toleranceInPx) {
        RectF rect = boundingRect(toleranceInPx);
        getVisibleParams().width = Math.max(1, Math.round(rect.width()));
        getVisibleParams().height = Math.max(1, Math.round(rect.height()));
        getVisibleParams().x = rect.centerX();
        getVisibleParams().y = rect.centerY();
        // A zero scale is reset to 1 so the synced size is not collapsed; any other existing scale
        // is left as it was.
        if (getVisibleParams().scaleX == 0f) {
            getVisibleParams().scaleX = 1f;
        }
        if (getVisibleParams().scaleY == 0f) {
            getVisibleParams().scaleY = 1f;
        }
    }
}
