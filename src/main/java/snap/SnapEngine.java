/*
 * Computes snap adjustments for three gestures on an artboard whose centre is the origin: moving
 * an item toward alignment lines or equal spacing between neighbours, rotating toward fixed
 * angles, and uniform resizing toward the artboard's or other items' widths and heights. Each of
 * snapMove, snapAngle and snapResize reads the public tuning fields and keeps its own sticky state
 * (guideX/guideY, angleSnap/lastAngle, sizeSnap). That state holds a snap until the input passes a
 * release range, and the matching reset method clears it. A move takes the item's rotated bounding
 * box and builds lines from the artboard and the other items. It then snaps X and Y independently
 * through snapAxis.
 */
package snap;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SnapEngine {
    // ===== 吸附參數 =====
    public float guideThreshold = 2.0f;
    /**
     * Release distance for a held move constraint; snapMove multiplies it, like guideThreshold, by
     * the caller's scale.
     */
    public float snapRange = 5.0f;
    /**
     * Weights opposite-edge matches. Their limits are multiplied by it and their distances divided
     * by it, so with 0.6 and a threshold of 2 a reverse match must be within 1.2, and a distance
     * of 1 ranks as about 1.67.
     */
    public float spacingTolerance = 0.6f;

    // ===== 進階吸附（Size / Angle）=====
    public float sizeThreshold = 3.0f; // 距離門檻（像素）
    /**
     * Compared against the scale-multiplied distance, so it is the release size in the caller's
     * scaled units.
     */
    public float sizeRange = 5.0f;     // 釋放距離（像素）
    /**
     * 0 and 360 are the same direction under angleDiff; snapAngle takes the first entry that
     * qualifies, so 0 is returned rather than 360.
     */
    public float[] angles = { 0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f };
    public float angleThreshold = 2.0f; // 角度門檻（度）
    public float angleRange = 5.0f;     // 角度釋放範圍（度）
    /**
     * A new angle snap is only tried when the step since the previous call is at most this, so
     * fast rotation passes fixed angles without capturing.
     */
    public float angleSnapDistance = 0.35f; // 允許吸附的最大角度變化（度）

    /**
     * Constraint held from the previous snapMove on this axis, either a guide or an equal-spacing
     * pair; null when nothing is held.
     */
    private SnapConstraint guideX;
    private SnapConstraint guideY;
    private SizeSnap sizeSnap;
    /**
     * Fixed angle currently held, or null when rotation is free.
     */
    private Float angleSnap;
    /**
     * NaN means no previous call since the last reset; while a snap is held it stores the snapped
     * angle, not the raw input.
     */
    private float lastAngle = Float.NaN;

    public enum Axis { X, Y }
    /**
     * Which part of a bounding box is compared on an axis: the low edge, the centre or the high
     * edge.
     */
    public enum Alignment { MIN, MID, MAX }

    /**
     * Input for the snap methods. boundsOf pivots on centerX/centerY, takes the extent as max(0,
     * x) times |width| (same for y and height), and reads rotation in degrees.
     */
    public static final class SnapItem {
        public final String id;
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final float rotation;
        public final float centerX;
        public final float centerY;

        public SnapItem(String id, float x, float y, float width, float height, float rotation, float centerX, float centerY) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }

    /**
     * A candidate or displayed line at a coordinate on one axis; alignment tells which box part it
     * came from.
     */
    public static final class SnapLine {
        public final Axis axis;
        public final Alignment alignment;
        public final float position;

        public SnapLine(Axis axis, Alignment alignment, float position) {
            this.axis = axis;
            this.alignment = alignment;
            this.position = position;
        }
    }

    /**
     * snapped is true only on the call that captures a fixed angle; active stays true while that
     * angle is held.
     */
    public static final class AngleResult {
        public final float angle;
        public final boolean snapped;
        public final boolean active;

        public AngleResult(float angle, boolean snapped, boolean active) {
            this.angle = angle;
            this.snapped = snapped;
            this.active = active;
        }
    }

    /**
     * point is the adjusted drag point; guides carries only held guide constraints, and snapMove
     * always passes an empty list for lines.
     */
    public static final class MoveResult {
        public final PointF point;
        public final List<SnapLine> guides;
        public final List<String> lines;
        public final boolean snappedX;
        public final boolean snappedY;

        public MoveResult(PointF point, List<SnapLine> guides, List<String> lines, boolean snappedX, boolean snappedY) {
            this.point = point;
            this.guides = guides;
            this.lines = lines;
            this.snappedX = snappedX;
            this.snappedY = snappedY;
        }
    }

    public enum Dimension { WIDTH, HEIGHT }
    public enum SizeTarget { ARTBOARD, ITEM }

    /**
     * scale is the factor to apply to the starting size; dimension, target, itemId and size are
     * null when no snap is active.
     */
    public static final class ResizeResult {
        public final float scale;
        public final boolean snapped;
        public final boolean active;
        public final Dimension dimension;
        public final SizeTarget target;
        public final String itemId;
        public final Float size;

        public ResizeResult(float scale, boolean snapped, boolean active, Dimension dimension, SizeTarget target, String itemId, Float size) {
            this.scale = scale;
            this.snapped = snapped;
            this.active = active;
            this.dimension = dimension;
            this.target = target;
            this.itemId = itemId;
            this.size = size;
        }
    }

    /**
     * Axis-aligned box in artboard coordinates.
     */
    private static final class Bounds {
        final float minX;
        final float maxX;
        final float minY;
        final float maxY;

        Bounds(float minX, float maxX, float minY, float maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        float centerX() {
            return (minX + maxX) * 0.5f;
        }

        float centerY() {
            return (minY + maxY) * 0.5f;
        }
    }

    /**
     * Remembered per axis between moves. A GUIDE keeps the alignment, the line position (offset)
     * and whether an opposite edge matched; EQUAL_SPACING keeps the ids of the two neighbours and
     * their average gap.
     */
    private static final class SnapConstraint {
        enum ConstraintType { GUIDE, EQUAL_SPACING }

        final ConstraintType type;
        final Alignment alignment;
        final float offset;
        final boolean reverse;
        final String firstId;
        final String secondId;
        final float gap;

        private SnapConstraint(ConstraintType type, Alignment alignment, float offset, boolean reverse, String firstId, String secondId, float gap) {
            this.type = type;
            this.alignment = alignment;
            this.offset = offset;
            this.reverse = reverse;
            this.firstId = firstId;
            this.secondId = secondId;
            this.gap = gap;
        }

        static SnapConstraint spacing(String firstId, String secondId, float gap) {
            return new SnapConstraint(ConstraintType.EQUAL_SPACING, null, 0f, false, firstId, secondId, gap);
        }

        static SnapConstraint guide(Alignment alignment, float offset, boolean reverse) {
            return new SnapConstraint(ConstraintType.GUIDE, alignment, offset, reverse, null, null, 0f);
        }
    }

    /**
     * delta is added to the point on that axis; snapped is true only when a constraint was newly
     * chosen, not when an existing one is held.
     */
    private static final class SnapResult {
        final float delta;
        final boolean snapped;
        final SnapConstraint constraint;

        SnapResult(float delta, boolean snapped, SnapConstraint constraint) {
            this.delta = delta;
            this.snapped = snapped;
            this.constraint = constraint;
        }
    }

    /**
     * center is the mean of the two gaps and halfGap is the shift that makes both gaps equal.
     */
    private static final class SpacingMatch {
        final String firstId;
        final String secondId;
        final float center;
        final float halfGap;

        SpacingMatch(String firstId, String secondId, float center, float halfGap) {
            this.firstId = firstId;
            this.secondId = secondId;
            this.center = center;
            this.halfGap = halfGap;
        }
    }

    /**
     * first is the nearest item before the box on the axis (lower coordinates), second the nearest
     * after it.
     */
    private static final class NearestPair {
        final NearestItem first;
        final NearestItem second;

        NearestPair(NearestItem first, NearestItem second) {
            this.first = first;
            this.second = second;
        }
    }

    private static final class NearestItem {
        final String id;
        final Bounds bounds;

        NearestItem(String id, Bounds bounds) {
            this.id = id;
            this.bounds = bounds;
        }
    }

    private static final class SizeSnap {
        final Dimension dimension;
        final float size;
        final SizeTarget target;
        final String itemId;

        SizeSnap(Dimension dimension, float size, SizeTarget target, String itemId) {
            this.dimension = dimension;
            this.size = size;
            this.target = target;
            this.itemId = itemId;
        }
    }

    /**
     * Turns a size difference into scaled units for comparison with the pixel thresholds; for
     * example 100 and 98 at scale 1.5 give 3.
     */
    private static float scaledDistance(float a, float b, float scale) {
        return Math.abs(a - b) * scale;
    }

    /**
     * Shortest angular distance, 0 to 180; for 350 and 10 the remainder is 340, which folds to 20.
     */
    private static float angleDiff(float a, float b) {
        float diff = Math.abs(a - b) % 360f;
        return diff > 180f ? 360f - diff : diff;
    }

    /**
     * Rotates the four corners of the item about its pivot and takes their min and max. For
     * example, a 10 by 4 box turned 90 degrees yields a 4 wide, 10 tall box. overridePoint
     * replaces the stored centre, so a dragged item is measured at the candidate point.
     */
    private static Bounds boundsOf(SnapItem item, PointF overridePoint) {
        float pivotX = overridePoint != null ? overridePoint.x : item.centerX;
        float pivotY = overridePoint != null ? overridePoint.y : item.centerY;

        // A negative x or y collapses that extent to zero instead of flipping the box.
        float width = Math.max(0f, item.x) * Math.abs(item.width);
        float height = Math.max(0f, item.y) * Math.abs(item.height);
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;

        double rad = Math.toRadians(item.rotation);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);

        float[] localX = { -halfW, halfW, halfW, -halfW };
        float[] localY = { -halfH, -halfH, halfH, halfH };

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < 4; i++) {
            float lx = localX[i];
            float ly = localY[i];
            float worldX = lx * cos - ly * sin + pivotX;
            float worldY = lx * sin + ly * cos + pivotY;
            minX = Math.min(minX, worldX);
            maxX = Math.max(maxX, worldX);
            minY = Math.min(minY, worldY);
            maxY = Math.max(maxY, worldY);
        }

        // Math.min and Math.max pass NaN through, so NaN or infinite inputs leave non-finite
        // edges; these fall back to a zero-size box at the pivot.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || !Float.isFinite(minY) || !Float.isFinite(maxY)) {
            return new Bounds(pivotX, pivotX, pivotY, pivotY);
        }
        return new Bounds(minX, maxX, minY, maxY);
    }

    /**
     * Produces six artboard lines (edges at plus or minus half the size, centre at 0) followed by
     * six per other item from its rotated bounds, so n items give 6 + 6n lines.
     */
    private static List<SnapLine> buildGuides(List<SnapItem> items, float artW, float artH) {
        List<SnapLine> lines = new ArrayList<>();
        float halfW = artW * 0.5f;
        float halfH = artH * 0.5f;

        lines.add(new SnapLine(Axis.X, Alignment.MIN, -halfW));
        lines.add(new SnapLine(Axis.X, Alignment.MID, 0f));
        lines.add(new SnapLine(Axis.X, Alignment.MAX, halfW));
        lines.add(new SnapLine(Axis.Y, Alignment.MIN, -halfH));
        lines.add(new SnapLine(Axis.Y, Alignment.MID, 0f));
        lines.add(new SnapLine(Axis.Y, Alignment.MAX, halfH));

        for (SnapItem item : items) {
            Bounds bounds = boundsOf(item, null);
            lines.add(new SnapLine(Axis.X, Alignment.MIN, bounds.minX));
            lines.add(new SnapLine(Axis.X, Alignment.MID, bounds.centerX()));
            lines.add(new SnapLine(Axis.X, Alignment.MAX, bounds.maxX));
            lines.add(new SnapLine(Axis.Y, Alignment.MIN, bounds.minY));
            lines.add(new SnapLine(Axis.Y, Alignment.MID, bounds.centerY()));
            lines.add(new SnapLine(Axis.Y, Alignment.MAX, bounds.maxY));
        }

        return lines;
    }

    /**
     * An edge line can be met by either edge of the moving box, with the opposite edge counted as
     * a reverse match, while a centre line only matches the centre.
     */
    private static Alignment[] alignmentsFor(Alignment alignment) {
        switch (alignment) {
            case MIN:
            case MAX:
                return new Alignment[] { Alignment.MIN, Alignment.MAX };
            default:
                return new Alignment[] { Alignment.MID };
        }
    }

    /**
     * Uses the nearest neighbour on each side and accepts when both gaps are positive and differ
     * by at most tolerance. For example, gaps of 10 and 11 give an adjustment of 0.5, moving the
     * box so both become 10.5.
     */
    private static SpacingMatch findSpacing(Axis axis, Bounds bounds, Map<String, Bounds> boundsById, float tolerance) {
        NearestPair nearest = findNearest(axis, bounds, boundsById);
        if (nearest == null) {
            return null;
        }

        Bounds leftBounds = nearest.first.bounds;
        Bounds rightBounds = nearest.second.bounds;
        float leftGap;
        float rightGap;

        if (axis == Axis.X) {
            leftGap = bounds.minX - leftBounds.maxX;
            rightGap = rightBounds.minX - bounds.maxX;
        } else {
            leftGap = bounds.minY - leftBounds.maxY;
            rightGap = rightBounds.minY - bounds.maxY;
        }

        // findNearest accepts a gap of zero, but touching or overlapping neighbours are rejected
        // here.
        if (!Float.isFinite(leftGap) || !Float.isFinite(rightGap) || leftGap <= 0f || rightGap <= 0f) {
            return null;
        }

        if (Math.abs(leftGap - rightGap) > tolerance) {
            return null;
        }

        float adjust = (rightGap - leftGap) * 0.5f;
        return new SpacingMatch(nearest.first.id, nearest.second.id, (leftGap + rightGap) * 0.5f, adjust);
    }

    /**
     * Recomputes the equalizing shift for a held pair. It returns null if either id is missing or
     * no longer in boundsById, and unlike findSpacing it applies no sign or tolerance check,
     * leaving the range limit to snapAxis.
     */
    private static Float spacingBetween(Axis axis, Bounds bounds, Map<String, Bounds> boundsById, String firstId, String secondId) {
        if (firstId == null || secondId == null) {
            return null;
        }

        Bounds left = boundsById.get(firstId);
        Bounds right = boundsById.get(secondId);
        if (left == null || right == null) {
            return null;
        }

        float leftGap;
        float rightGap;

        if (axis == Axis.X) {
            leftGap = bounds.minX - left.maxX;
            rightGap = right.minX - bounds.maxX;
        } else {
            leftGap = bounds.minY - left.maxY;
            rightGap = right.minY - bounds.maxY;
        }

        if (!Float.isFinite(leftGap) || !Float.isFinite(rightGap)) {
            return null;
        }

        return (rightGap - leftGap) * 0.5f;
    }

    /**
     * Keyed by id, so a later item with a duplicate id replaces the earlier one.
     */
    private static Map<String, Bounds> boundsMap(List<SnapItem> items) {
        Map<String, Bounds> map = new HashMap<>();
        for (SnapItem item : items) {
            map.put(item.id, boundsOf(item, null));
        }
        return map;
    }

    /**
     * Scans every item and keeps the one with the smallest non-negative gap on each side along the
     * axis, ignoring overlap on the other axis. Items overlapping the box on this axis qualify for
     * neither side. Ties keep the first one met in HashMap order. It returns null unless both
     * sides are found.
     */
    private static NearestPair findNearest(Axis axis, Bounds bounds, Map<String, Bounds> boundsById) {
        NearestItem left = null;
        NearestItem right = null;

        for (Map.Entry<String, Bounds> entry : boundsById.entrySet()) {
            String id = entry.getKey();
            Bounds itemBounds = entry.getValue();

            if (axis == Axis.X) {
                float gap = bounds.minX - itemBounds.maxX;
                if (Float.isFinite(gap) && gap >= 0f) {
                    if (left == null) {
                        left = new NearestItem(id, itemBounds);
                    } else if (gap < bounds.minX - left.bounds.maxX) {
                        left = new NearestItem(id, itemBounds);
                    }
                }

                float gapRight = itemBounds.minX - bounds.maxX;
                if (Float.isFinite(gapRight) && gapRight >= 0f) {
                    if (right == null) {
                        right = new NearestItem(id, itemBounds);
                    } else if (gapRight < right.bounds.minX - bounds.maxX) {
                        right = new NearestItem(id, itemBounds);
                    }
                }
            } else {
                float gap = bounds.minY - itemBounds.maxY;
                if (Float.isFinite(gap) && gap >= 0f) {
                    if (left == null) {
                        left = new NearestItem(id, itemBounds);
                    } else if (gap < bounds.minY - left.bounds.maxY) {
                        left = new NearestItem(id, itemBounds);
                    }
                }

                float gapRight = itemBounds.minY - bounds.maxY;
                if (Float.isFinite(gapRight) && gapRight >= 0f) {
                    if (right == null) {
                        right = new NearestItem(id, itemBounds);
                    } else if (gapRight < right.bounds.minY - bounds.maxY) {
                        right = new NearestItem(id, itemBounds);
                    }
                }
            }
        }

        return left != null && right != null ? new NearestPair(left, right) : null;
    }

    /**
     * Any alignment other than MIN or MAX reads the centre value.
     */
    private float valueAt(Alignment alignment, float minVal, float midVal, float maxVal) {
        switch (alignment) {
            case MIN:
                return minVal;
            case MAX:
                return maxVal;
            default:
                return midVal;
        }
    }

    /**
     * Runs in three stages. First it holds an existing constraint while its shift stays within
     * range, returning snapped false. Otherwise it scans lines within threshold, and an
     * equal-spacing match can override the best line. A null constraint in the result clears the
     * held state.
     */
    private SnapResult snapAxis(
        Axis axis,
        Bounds bounds,
        SnapConstraint constraint,
        List<SnapLine> lines,
        Map<String, Bounds> boundsById,
        float threshold,
        float range
    ) {
        float minVal = axis == Axis.X ? bounds.minX : bounds.minY;
        float midVal = axis == Axis.X ? bounds.centerX() : bounds.centerY();
        float maxVal = axis == Axis.X ? bounds.maxX : bounds.maxY;

        if (constraint != null) {
            if (constraint.type == SnapConstraint.ConstraintType.GUIDE) {
                float value = valueAt(constraint.alignment, minVal, midVal, maxVal);
                float delta = constraint.offset - value;
                // A held opposite-edge guide releases sooner, at range times spacingTolerance.
                float limit = constraint.reverse ? range * spacingTolerance : range;
                if (Math.abs(delta) <= limit) {
                    return new SnapResult(delta, false, constraint);
                }
            } else if (constraint.type == SnapConstraint.ConstraintType.EQUAL_SPACING) {
                Float adjust = spacingBetween(axis, bounds, boundsById, constraint.firstId, constraint.secondId);
                // Spacing holds use the plain range, with no tolerance factor.
                if (adjust != null && Math.abs(adjust) <= range) {
                    return new SnapResult(adjust, false, constraint);
                }
            }
        }

        float bestDistance = Float.MAX_VALUE;
        Alignment bestAlign = null;
        float bestPosition = 0f;
        float bestDelta = 0f;
        boolean bestReverse = false;

        // Example with threshold 2: a MIN line at 50 and a box with minX 48.5 and maxX 49.2. The
        // direct match has delta 1.5, and the reverse MAX match has delta 0.8, within 1.2 and
        // ranked 1.33, so the reverse match wins.
        for (SnapLine line : lines) {
            if (line.axis != axis) {
                continue;
            }
            for (Alignment align : alignmentsFor(line.alignment)) {
                boolean reverse = align != line.alignment;
                float limit = reverse ? threshold * spacingTolerance : threshold;
                float value = valueAt(align, minVal, midVal, maxVal);
                float delta = line.position - value;
                float distance = Math.abs(delta);
                if (distance > limit) {
                    continue;
                }
                float scaledDistance = reverse ? distance / spacingTolerance : distance;
                if (scaledDistance < bestDistance) {
                    bestDistance = scaledDistance;
                    bestAlign = align;
                    bestPosition = line.position;
                    bestDelta = delta;
                    bestReverse = reverse;
                }
            }
        }

        // The move threshold doubles as the allowed difference between the two gaps.
        SpacingMatch spacing = findSpacing(axis, bounds, boundsById, threshold);
        if (spacing != null) {
            // Compared against the ranked, not raw, distance of the best line, so a reverse line
            // match is harder for spacing to beat.
            if (bestAlign == null || Math.abs(spacing.halfGap) < bestDistance) {
                SnapConstraint spacingConstraint = SnapConstraint.spacing(spacing.firstId, spacing.secondId, spacing.center);
                return new SnapResult(spacing.halfGap, true, spacingConstraint);
            }
        }

        if (bestAlign != null) {
            SnapConstraint nextConstraint = SnapConstraint.guide(bestAlign, bestPosition, bestReverse);
            return new SnapResult(bestDelta, true, nextConstraint);
        }

        // No match: zero shift and no constraint.
        return new SnapResult(0f, false, null);
    }

    public void resetGuides() {
        guideX = null;
        guideY = null;
    }

    public void resetAngle() {
        angleSnap = null;
        lastAngle = Float.NaN;
    }

    public void resetSize() {
        sizeSnap = null;
    }

    /**
     * Thresholds scale with the caller's scale. Both axes are snapped against the same unshifted
     * bounds, and each result's constraint replaces the held one for the next call.
     */
    public MoveResult snapMove(SnapItem item, PointF point, List<SnapItem> others, float artW, float artH, float scale) {
        float threshold = guideThreshold * scale;
        float range = snapRange * scale;
        Bounds bounds = boundsOf(item, point);
        List<SnapLine> lines = buildGuides(others, artW, artH);
        Map<String, Bounds> boundsById = boundsMap(others);

        SnapResult xResult = snapAxis(Axis.X, bounds, guideX, lines, boundsById, threshold, range);
        guideX = xResult.constraint;

        SnapResult yResult = snapAxis(Axis.Y, bounds, guideY, lines, boundsById, threshold, range);
        guideY = yResult.constraint;

        // Deltas are applied whether a constraint was just captured or is being held.
        PointF nextPoint = new PointF(point.x + xResult.delta, point.y + yResult.delta);
        List<SnapLine> guides = new ArrayList<>();

        // Equal-spacing constraints shift the point but add no guide line.
        if (guideX != null && guideX.type == SnapConstraint.ConstraintType.GUIDE) {
            guides.add(new SnapLine(Axis.X, guideX.alignment, guideX.offset));
        }
        if (guideY != null && guideY.type == SnapConstraint.ConstraintType.GUIDE) {
            guides.add(new SnapLine(Axis.Y, guideY.alignment, guideY.offset));
        }

        return new MoveResult(nextPoint, guides, new ArrayList<>(), xResult.snapped, yResult.snapped);
    }

    /**
     * Order matters: release or hold the current snap first, then try a new capture, and finally
     * record the raw angle. The first call after a reset has a step of 0, so it may capture at
     * once.
     */
    public AngleResult snapAngle(float angle) {
        float deltaAngle = Float.isNaN(lastAngle) ? 0f : angleDiff(angle, lastAngle);
        boolean isMovingToSnap = deltaAngle <= angleSnapDistance;

        if (angleSnap != null) {
            // While within angleRange of the held angle the held value is returned with snapped
            // false.
            if (angleDiff(angle, angleSnap) <= angleRange) {
                lastAngle = angleSnap;
                return new AngleResult(angleSnap, false, true);
            }
            angleSnap = null;
        }

        // Example: last 43.8, now 44.1, a step of 0.3. The distance to 45 is 0.9, within the
        // threshold and less than the previous 1.2, so 45 is captured.
        if (isMovingToSnap) {
            for (float snap : angles) {
                float diff = angleDiff(angle, snap);
                float prev = Float.isNaN(lastAngle) ? Float.MAX_VALUE : angleDiff(lastAngle, snap);
                // Requiring diff < prev captures only when approaching a fixed angle, not when
                // moving away from it.
                if (diff <= angleThreshold && diff < prev) {
                    angleSnap = snap;
                    lastAngle = snap;
                    return new AngleResult(snap, true, true);
                }
            }
        }

        lastAngle = angle;
        return new AngleResult(angle, false, false);
    }

    /**
     * One factor scales both dimensions. The held snap is checked first, then the artboard width,
     * artboard height and each item's width and height compete. Strict comparisons keep the
     * earliest of equal distances.
     */
    public ResizeResult snapResize(float startW, float startH, float scaleX, List<SnapItem> others, float artW, float artH, float scale) {
        // The negated tests also reject NaN start sizes; scaleX must be finite and positive.
        if (!(startW > 0f) || !(startH > 0f) || !Float.isFinite(scaleX) || scaleX <= 0f) {
            return new ResizeResult(scaleX, false, false, null, null, null, null);
        }

        float threshold = sizeThreshold;
        float range = sizeRange;
        // A zero or negative scale is floored so distances stay comparable.
        float guardScale = Math.max(0.0001f, scale);

        float scaledW = startW * scaleX;
        float scaledH = startH * scaleX;

        if (sizeSnap != null) {
            boolean tracking = (sizeSnap.dimension == Dimension.WIDTH
                    && scaledDistance(scaledW, sizeSnap.size, guardScale) <= range)
                || (sizeSnap.dimension == Dimension.HEIGHT
                    && scaledDistance(scaledH, sizeSnap.size, guardScale) <= range);
            if (tracking) {
                // Returns the factor that makes the held dimension exactly the held size.
                float nextScale = sizeSnap.size / (sizeSnap.dimension == Dimension.WIDTH ? startW : startH);
                return new ResizeResult(nextScale, false, true, sizeSnap.dimension, sizeSnap.target, sizeSnap.itemId, sizeSnap.size);
            }
            sizeSnap = null;
        }

        float bestDistance = Float.MAX_VALUE;
        Float bestSize = null;
        Dimension bestDim = null;
        SizeTarget bestTarget = null;
        String bestItemId = null;

        float dx = scaledDistance(scaledW, artW, guardScale);
        if (dx <= threshold && dx < bestDistance) {
            bestDistance = dx;
            bestSize = artW;
            bestDim = Dimension.WIDTH;
            bestTarget = SizeTarget.ARTBOARD;
        }

        float dy = scaledDistance(scaledH, artH, guardScale);
        if (dy <= threshold && dy < bestDistance) {
            bestDistance = dy;
            bestSize = artH;
            bestDim = Dimension.HEIGHT;
            bestTarget = SizeTarget.ARTBOARD;
        }

        for (SnapItem item : others) {
            // Item sizes use the same extent formula as boundsOf, without rotation.
            float itemW = Math.max(0f, item.x) * Math.abs(item.width);
            float itemH = Math.max(0f, item.y) * Math.abs(item.height);

            float distX = scaledDistance(scaledW, itemW, guardScale);
            if (distX <= threshold && distX < bestDistance) {
                bestDistance = distX;
                bestSize = itemW;
                bestDim = Dimension.WIDTH;
                bestTarget = SizeTarget.ITEM;
                bestItemId = item.id;
            }

            float distY = scaledDistance(scaledH, itemH, guardScale);
            if (distY <= threshold && distY < bestDistance) {
                bestDistance = distY;
                bestSize = itemH;
                bestDim = Dimension.HEIGHT;
                bestTarget = SizeTarget.ITEM;
                bestItemId = item.id;
            }
        }

        if (bestSize != null && bestDim != null && bestTarget != null) {
            sizeSnap = new SizeSnap(bestDim, bestSize, bestTarget, bestItemId);
            // Example: startW 200, scaleX 0.49 and artW 100 at scale 1 give a distance of 2,
            // within 3, so the factor becomes 100 / 200 = 0.5.
            float nextScale = bestDim == Dimension.WIDTH ? bestSize / startW : bestSize / startH;
            return new ResizeResult(nextScale, true, true, bestDim, bestTarget, bestItemId, bestSize);
        }

        // Nothing within threshold: the input factor passes through unchanged.
        return new ResizeResult(scaleX, false, false, null, null, null, null);
    }
}
