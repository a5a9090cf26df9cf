/*
 * Places draggable round handle views over the anchor points of the selected vector shape on the
 * MECanvas. It turns handle drags into new anchor lists, tests whether a point hits each shape
 * kind, and re-rasterizes the shape. bindMaterial sizes the handle set for the shape kind, and
 * layoutHandles maps each anchor from image space to view space. During a drag, onHandleTouch
 * builds new anchors through anchorsWithMovedHandle and calls updateRaster, which renders a bitmap
 * and uploads it to the canvas's render core. beginEdit and commitEdit bracket a whole-shape
 * transform: the first snapshots anchors and suspends the handles, the second folds scale,
 * rotation and move into the anchors. initView must run first, since it creates the container the
 * handles live in.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.utils.BackgroundRunner;
import com.talrovan.magiceraser.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.text.render.TextBitmapRenderer;

final class ShapeAnchorHandles {
    private final MECanvas canvas;
    /**
     * Handle views in anchor order; each view's tag holds its index in this list, which
     * onHandleTouch reads back to know which anchor is being dragged.
     */
    private final List handles = new ArrayList();
    private FrameLayout container;
    /**
     * Side length in pixels of each handle, zero until initView sets it from 16 dp.
     */
    private int handleSize = 0;
    private int normalColor = -1;
    private int selectedColor = -16776961;
    private int strokeColor = Color.argb(191, 0, 0, 0);
    private boolean suspended = false;
    /**
     * Index of the handle under an active drag, or -1 when no handle is pressed; it decides which
     * handle gets selectedColor.
     */
    private int selectedIndex = -1;
    private boolean editing = false;
    /**
     * Anchor copies and transform values taken by beginEdit; commitEdit measures the change since
     * then against them, and resetEditState returns them to identity.
     */
    private final List editAnchors = new ArrayList();
    private float baseScaleX = 1.0F;
    private float baseScaleY = 1.0F;
    private float baseRotation = 0.0F;
    private final PointF basePosition = new PointF();

    ShapeAnchorHandles(MECanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Handle count per shape kind. A null kind is treated as LINE, and kinds not listed (LINE,
     * ARROW, ZIGZAG) get two handles. SPLINE gets four, matching the four control points
     * bindMaterial produces from a three-point spline.
     */
    private int handleCountFor(VectorShapeMaterial material) {
        if (material == null) {
            return 0;
        } else {
            VectorShapeMaterial.ShapeKind kind = material.shapeKind;
            if (kind == null) {
                kind = VectorShapeMaterial.ShapeKind.LINE;
            }

            switch (kind) {
                case SPLINE:
                case RECTANGLE:
                case CIRCLE:
                    return 4;
                case TRIANGLE:
                    return 3;
                case PENTAGON:
                    return 5;
                case HEXAGON:
                    return 6;
                default:
                    return 2;
            }
        }
    }

    /**
     * Moves one axis end of an ellipse stored as four points (0 and 2 on the v axis, 1 and 3 on
     * the u axis) while the opposite end stays put. Example: p0=(0,10), p1=(20,0), p2=(0,-10),
     * p3=(-20,0) give center (0,0), rx=20, ry=10. Dragging handle 0 to (5,30) projects onto v from
     * p2: proj=40, new center (0,10), newRy=20. The result is (0,30),(20,10),(0,-10),(-20,10).
     * Fewer than four anchors, or a near-zero radius, returns the input unchanged.
     */
    private List circleHandlePoints(List anchors, int handleIndex, PointF dragged) {
        if (anchors != null && anchors.size() >= 4) {
            PointF p0 = (PointF) anchors.get(0);
            PointF p1 = (PointF) anchors.get(1);
            PointF p2 = (PointF) anchors.get(2);
            PointF p3 = (PointF) anchors.get(3);
            PointF center = new PointF((p0.x + p1.x + p2.x + p3.x) / 4.0F, (p0.y + p1.y + p2.y + p3.y) / 4.0F);
            float ux = p1.x - center.x;
            float uy = p1.y - center.y;
            float vx = p0.x - center.x;
            float vy = p0.y - center.y;
            float rx = (float)Math.hypot(ux, uy);
            float ry = (float)Math.hypot(vx, vy);
            if (rx <= 1.0E-4F) {
                return anchors;
            } else if (ry <= 1.0E-4F) {
                return anchors;
            } else {
                ux /= rx;
                uy /= rx;
                vx /= ry;
                vy /= ry;
                PointF localCenter = new PointF(center.x, center.y);
                float newRx = rx;
                float newRy = ry;
                // The dragged handle moves along its axis while the opposite handle stays fixed.
                if (handleIndex == 0) {
                    // Only the component along the axis counts, so sideways drag is ignored; the
                    // floor of 2 keeps the full axis at least 2 units long and stops the handle
                    // from crossing the fixed end.
                    float proj = Math.max((dragged.x - p2.x) * vx + (dragged.y - p2.y) * vy, 2.0F);
                    PointF majorEnd = new PointF(p2.x + vx * proj, p2.y + vy * proj);
                    localCenter = new PointF((p2.x + majorEnd.x) / 2.0F, (p2.y + majorEnd.y) / 2.0F);
                    newRy = proj / 2.0F;
                } else if (handleIndex == 2) {
                    float flippedVx = -vx;
                    float flippedVy = -vy;
                    float proj = Math.max((dragged.x - p0.x) * flippedVx + (dragged.y - p0.y) * flippedVy, 2.0F);
                    PointF majorEnd = new PointF(p0.x + flippedVx * proj, p0.y + flippedVy * proj);
                    localCenter = new PointF((p0.x + majorEnd.x) / 2.0F, (p0.y + majorEnd.y) / 2.0F);
                    newRy = proj / 2.0F;
                } else if (handleIndex == 1) {
                    float proj = Math.max((dragged.x - p3.x) * ux + (dragged.y - p3.y) * uy, 2.0F);
                    PointF majorEnd = new PointF(p3.x + ux * proj, p3.y + uy * proj);
                    localCenter = new PointF((p3.x + majorEnd.x) / 2.0F, (p3.y + majorEnd.y) / 2.0F);
                    newRx = proj / 2.0F;
                } else if (handleIndex == 3) {
                    float flippedUx = -ux;
                    float flippedUy = -uy;
                    float proj = Math.max((dragged.x - p1.x) * flippedUx + (dragged.y - p1.y) * flippedUy, 2.0F);
                    PointF majorEnd = new PointF(p1.x + flippedUx * proj, p1.y + flippedUy * proj);
                    localCenter = new PointF((p1.x + majorEnd.x) / 2.0F, (p1.y + majorEnd.y) / 2.0F);
                    newRx = proj / 2.0F;
                }

                // Rebuilds all four points from the new center and radii, so the untouched axis
                // slides with the moved center and stays centered on it.
                PointF h0 = new PointF(localCenter.x + vx * newRy, localCenter.y + vy * newRy);
                PointF h1 = new PointF(localCenter.x + ux * newRx, localCenter.y + uy * newRx);
                PointF h2 = new PointF(localCenter.x - vx * newRy, localCenter.y - vy * newRy);
                PointF h3 = new PointF(localCenter.x - ux * newRx, localCenter.y - uy * newRx);
                List result = new ArrayList();
                result.add(h0);
                result.add(h1);
                result.add(h2);
                result.add(h3);
                return result;
            }
        } else {
            return anchors;
        }
    }

    /**
     * Moves one corner of a possibly rotated rectangle in its own frame, with u along p0→p1 and v
     * along p0→p3, keeping the opposite corner fixed. Example: corners (0,0),(10,0),(10,6),(0,6)
     * have origin (5,3) and local U∈[-5,5], V∈[-3,3]. Dragging handle 2 to (14,8) (local (9,5))
     * replaces maxU and maxV, giving U∈[-5,9], V∈[-3,5]. The rebuilt corners are
     * (0,0),(14,0),(14,8),(0,8). Degenerate edges or fewer than four anchors return the input.
     */
    private List rectangleHandlePoints(List anchors, int handleIndex, PointF dragged) {
        if (anchors != null && anchors.size() >= 4) {
            PointF p0 = (PointF) anchors.get(0);
            PointF p1 = (PointF) anchors.get(1);
            PointF p3 = (PointF) anchors.get(3);
            float ux = p1.x - p0.x;
            float uy = p1.y - p0.y;
            float vx = p3.x - p0.x;
            float vy = p3.y - p0.y;
            float uLen = (float)Math.hypot(ux, uy);
            float vLen = (float)Math.hypot(vx, vy);
            if (uLen <= 1.0E-4F) {
                return anchors;
            } else if (vLen <= 1.0E-4F) {
                return anchors;
            } else {
                ux /= uLen;
                uy /= uLen;
                vx /= vLen;
                vy /= vLen;
                // The origin is the midpoint of the diagonal p0–p2, so local coordinates are
                // centered on the rectangle.
                PointF origin = new PointF((((PointF) anchors.get(0)).x + ((PointF) anchors.get(2)).x) / 2.0F, (((PointF) anchors.get(0)).y + ((PointF) anchors.get(2)).y) / 2.0F);
                // Project the corners into the rectangle's own (u, v) frame.
                List local = new ArrayList();
                float minU = Float.MAX_VALUE;
                float maxU = -3.4028235E38F;
                float minV = Float.MAX_VALUE;
                float maxV = -3.4028235E38F;
                Iterator iterator = anchors.iterator();

                while(iterator.hasNext()) {
                    PointF p = (PointF)iterator.next();
                    float dx = p.x - origin.x;
                    float dy = p.y - origin.y;
                    float u = dx * ux + dy * uy;
                    float v = dx * vx + dy * vy;
                    local.add(new PointF(u, v));
                    minU = Math.min(minU, u);
                    maxU = Math.max(maxU, u);
                    minV = Math.min(minV, v);
                    maxV = Math.max(maxV, v);
                }

                float draggedX = dragged.x - origin.x;
                float draggedY = dragged.y - origin.y;
                PointF draggedLocal = new PointF(draggedX * ux + draggedY * uy, draggedX * vx + draggedY * vy);
                // A handle index past the end is clamped to the last corner.
                PointF current = (PointF)local.get(Math.min(handleIndex, local.size() - 1));
                // The dragged corner takes over whichever U and V extremes it currently sits on;
                // ties choose the low side.
                boolean moveLowU = Math.abs(current.x - minU) <= Math.abs(current.x - maxU);
                boolean moveLowV = Math.abs(current.y - minV) <= Math.abs(current.y - maxV);
                if (moveLowU) {
                    minU = draggedLocal.x;
                } else {
                    maxU = draggedLocal.x;
                }

                if (moveLowV) {
                    minV = draggedLocal.y;
                } else {
                    maxV = draggedLocal.y;
                }

                // Re-sorting lets a corner dragged past the opposite edge flip the rectangle
                // instead of giving it negative size.
                float nextMinU = Math.min(minU, maxU);
                float nextMaxU = Math.max(minU, maxU);
                float nextMinV = Math.min(minV, maxV);
                float nextMaxV = Math.max(minV, maxV);
                float centerU;
                // Any side shorter than 4 units is widened to exactly 4 around its midpoint.
                if (nextMaxU - nextMinU < 4.0F) {
                    centerU = (nextMinU + nextMaxU) / 2.0F;
                    nextMinU = centerU - 2.0F;
                    nextMaxU = centerU + 2.0F;
                }

                if (nextMaxV - nextMinV < 4.0F) {
                    centerU = (nextMinV + nextMaxV) / 2.0F;
                    nextMinV = centerU - 2.0F;
                    nextMaxV = centerU + 2.0F;
                }

                centerU = (nextMinU + nextMaxU) / 2.0F;
                float centerV = (nextMinV + nextMaxV) / 2.0F;
                PointF center = new PointF(origin.x + ux * centerU + vx * centerV, origin.y + uy * centerU + vy * centerV);
                PointF h0 = new PointF(center.x + ux * (nextMinU - centerU) + vx * (nextMinV - centerV), center.y + uy * (nextMinU - centerU) + vy * (nextMinV - centerV));
                PointF h1 = new PointF(center.x + ux * (nextMaxU - centerU) + vx * (nextMinV - centerV), center.y + uy * (nextMaxU - centerU) + vy * (nextMinV - centerV));
                PointF h2 = new PointF(center.x + ux * (nextMaxU - centerU) + vx * (nextMaxV - centerV), center.y + uy * (nextMaxU - centerU) + vy * (nextMaxV - centerV));
                PointF h3 = new PointF(center.x + ux * (nextMinU - centerU) + vx * (nextMaxV - centerV), center.y + uy * (nextMinU - centerU) + vy * (nextMaxV - centerV));
                List result = new ArrayList();
                result.add(h0);
                result.add(h1);
                result.add(h2);
                result.add(h3);
                return result;
            }
        } else {
            return anchors;
        }
    }

    /**
     * Replaces every handle's background with a fresh drawable, using selectedColor for
     * selectedIndex and normalColor for the rest.
     */
    private void refreshHandleColors() {
        for(int i = 0; i < this.handles.size(); ++i) {
            boolean selected = i == this.selectedIndex;
            ((View)this.handles.get(i)).setBackground(this.createHandleBackground(selected ? this.selectedColor : this.normalColor));
        }

    }

    /**
     * Centers each handle view on its anchor after mapping the anchor from image to view
     * coordinates. For example, a 48 px handle over an anchor at view (200,100) is placed at
     * (176,76). Handles beyond the anchor count are hidden, and a null material or anchor list
     * hides them all.
     */
    private void layoutHandles(VectorShapeMaterial material) {
        if (material != null && material.anchors != null) {
            int active = Math.min(this.handles.size(), material.anchors.size());

            int i;
            for(i = 0; i < active; ++i) {
                PointF anchor = (PointF)material.anchors.get(i);
                PointF screen = this.canvas.imageToView(anchor.x, anchor.y);
                View handle = (View)this.handles.get(i);
                handle.setX(screen.x - (float)this.handleSize / 2.0F);
                handle.setY(screen.y - (float)this.handleSize / 2.0F);
                handle.setVisibility(View.VISIBLE);
            }

            for(i = active; i < this.handles.size(); ++i) {
                ((View)this.handles.get(i)).setVisibility(View.GONE);
            }

        } else {
            this.hideHandles();
        }
    }

    /**
     * Returns a new anchor list for a handle drag. Rectangles and circles go to their
     * shape-preserving helpers, and every other kind copies the anchors with only the dragged
     * index replaced. An index out of range yields an unchanged copy. With null anchors the
     * material's own null list comes back, and with a null material an empty list.
     */
    private List anchorsWithMovedHandle(VectorShapeMaterial material, int handleIndex, PointF dragged) {
        if (material != null && material.anchors != null) {
            VectorShapeMaterial.ShapeKind kind = material.shapeKind;
            if (kind == null) {
                kind = VectorShapeMaterial.ShapeKind.LINE;
            }

            switch (kind) {
                case RECTANGLE:
                    return rectangleHandlePoints(material.anchors, handleIndex, dragged);
                case CIRCLE:
                    return circleHandlePoints(material.anchors, handleIndex, dragged);
                default:
                    List result = new ArrayList();

                    for(int i = 0; i < material.anchors.size(); ++i) {
                        PointF anchor = (PointF)material.anchors.get(i);
                        if (i == handleIndex) {
                            result.add(new PointF(dragged.x, dragged.y));
                        } else {
                            result.add(new PointF(anchor.x, anchor.y));
                        }
                    }

                    return result;
            }
        } else {
            return material != null ? material.anchors : new ArrayList();
        }
    }

    /**
     * Builds the zigzag polyline used for hit testing: the segment is split into length/wavelength
     * pieces, with wavelength floored at 4. Interior points are pushed off the line by amplitude,
     * alternating sides. Example: length 100 and wavelength 20 give 5 pieces, and points at t=0.2,
     * 0.4, 0.6, 0.8 on sides +,−,+,−, plus both ends, six points in total. A length below one
     * wavelength yields just the two ends, and null ends yield an empty list.
     */
    private List zigzagPoints(PointF start, PointF end, float amplitude, float wavelength) {
        List result = new ArrayList();
        if (start != null && end != null) {
            result.add(new PointF(start.x, start.y));
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float length = (float)Math.hypot(dx, dy);
            if (length <= 1.0E-4F) {
                result.add(new PointF(end.x, end.y));
                return result;
            } else {
                float ux = dx / length;
                float uy = dy / length;
                float px = -uy;
                float py = ux;
                int segments = Math.max(1, (int)(length / Math.max(4.0F, wavelength)));

                for(int i = 1; i < segments; ++i) {
                    float t = (float)i / (float)segments;
                    float x = start.x + dx * t;
                    float y = start.y + dy * t;
                    float side = i % 2 == 0 ? -1.0F : 1.0F;
                    result.add(new PointF(x + px * amplitude * side, y + py * amplitude * side));
                }

                result.add(new PointF(end.x, end.y));
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Axis-aligned bounding box of the points; null or empty input gives an all-zero RectF.
     */
    private RectF boundsOf(List points) {
        if (points != null && !points.isEmpty()) {
            PointF first = (PointF)points.get(0);
            float left = first.x;
            float right = first.x;
            float top = first.y;
            float bottom = first.y;

            for(int i = 1; i < points.size(); ++i) {
                PointF p = (PointF)points.get(i);
                left = Math.min(left, p.x);
                right = Math.max(right, p.x);
                top = Math.min(top, p.y);
                bottom = Math.max(bottom, p.y);
            }

            return new RectF(left, top, right, bottom);
        } else {
            return new RectF();
        }
    }

    /**
     * Fill is the given color, outlined by a 2 dp ring in strokeColor.
     */
    private Drawable createHandleBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        drawable.setColor(color);
        drawable.setStroke(DensityUtils.dpToPx(2.0F), this.strokeColor);
        return drawable;
    }

    /**
     * Distance from point to segment ab, clamping the projection parameter t to [0,1] so points
     * past an end measure to that end. Example: a=(0,0), b=(10,0), point (15,3) gives t=1.5,
     * clamped to 1, so the distance is hypot(5,3)≈5.83. A zero-length segment measures to a.
     */
    private float distanceToSegment(PointF point, PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float px = point.x - a.x;
        float py = point.y - a.y;
        float lenSq = dx * dx + dy * dy;
        if (lenSq <= 1.0E-6F) {
            return (float)Math.hypot(px, py);
        } else {
            float t = Math.max(0.0F, Math.min(1.0F, (px * dx + py * dy) / lenSq));
            float qx = a.x + dx * t;
            float qy = a.y + dy * t;
            return (float)Math.hypot(point.x - qx, point.y - qy);
        }
    }

    /**
     * Closed outline: the last point connects back to the first through the modulo. With fewer
     * than two points the result is Float.MAX_VALUE, which never passes a hit threshold.
     */
    private float distanceToPolygon(PointF point, List points) {
        float nearest = Float.MAX_VALUE;
        if (points != null && points.size() >= 2) {
            for(int i = 0; i < points.size(); ++i) {
                nearest = Math.min(nearest, this.distanceToSegment(point, (PointF)points.get(i), (PointF)points.get((i + 1) % points.size())));
            }

            return nearest;
        } else {
            return nearest;
        }
    }

    /**
     * Open polyline: consecutive points only, with no closing segment; fewer than two points give
     * Float.MAX_VALUE.
     */
    private float distanceToPolyline(PointF point, List points) {
        float nearest = Float.MAX_VALUE;
        if (points != null && points.size() >= 2) {
            for(int i = 0; i < points.size() - 1; ++i) {
                nearest = Math.min(nearest, this.distanceToSegment(point, (PointF)points.get(i), (PointF)points.get(i + 1)));
            }

            return nearest;
        } else {
            return nearest;
        }
    }

    /**
     * Outside the box this is the Euclidean distance to it. Inside, it is the distance to the
     * nearest edge, so an unfilled rectangle registers hits only near its outline. When the point
     * is level with the box but left or right of it, the nearer vertical edge is measured.
     */
    private float distanceToRect(PointF point, RectF rect) {
        if (rect == null) {
            return Float.MAX_VALUE;
        } else {
            float dx = Math.max(Math.max(rect.left - point.x, 0.0F), point.x - rect.right);
            float dy = Math.max(Math.max(rect.top - point.y, 0.0F), point.y - rect.bottom);
            if (dx == 0.0F && dy == 0.0F) {
                return Math.min(Math.min(Math.abs(point.y - rect.top), Math.abs(point.y - rect.bottom)), Math.min(Math.abs(point.x - rect.left), Math.abs(point.x - rect.right)));
            } else {
                return dy == 0.0F ? Math.min(Math.abs(point.x - rect.left), Math.abs(point.x - rect.right)) : (float)Math.hypot(dx, dy);
            }
        }
    }

    /**
     * Rebuilds the handle views only when the count changes: all old views are removed and count
     * new ones are made. Each is sized handleSize, tagged with its index, hidden, and wired to
     * onHandleTouch. Without a container (initView not yet called) or with a count of zero, the
     * existing handles are just hidden.
     */
    private void ensureHandleCount(int count) {
        if (this.container != null && count > 0) {
            if (this.handles.size() == count) {
                return;
            }

            Iterator iterator = this.handles.iterator();

            while(iterator.hasNext()) {
                View handle = (View)iterator.next();
                this.container.removeView(handle);
            }

            this.handles.clear();

            for(int i = 0; i < count; ++i) {
                View handle = new View(this.canvas.getContext());
                handle.setLayoutParams(new android.widget.FrameLayout.LayoutParams(this.handleSize, this.handleSize));
                handle.setTag(i);
                handle.setBackground(this.createHandleBackground(this.normalColor));
                handle.setOnTouchListener((v, event) -> {
                    return this.onHandleTouch(v, event);
                });
                handle.setVisibility(View.GONE);
                this.container.addView(handle);
                this.handles.add(handle);
            }

            this.refreshHandleColors();
        } else {
            this.hideHandles();
        }
    }

    /**
     * Drives a handle drag for the selected vector shape; locked, hidden or non-vector selections
     * return false, so the touch is not consumed. The cases follow MotionEvent's action codes: 0
     * down, 1 up, 2 move, 3 cancel.
     */
    private boolean onHandleTouch(View view, MotionEvent event) {
        MaterialBase base = this.canvas.selectedMaterial;
        if (!(base instanceof VectorShapeMaterial)) {
            return false;
        } else {
            VectorShapeMaterial material = (VectorShapeMaterial)base;
            if (!material.isLocked() && material.isVisible()) {
                Object tag = view.getTag();
                if (!(tag instanceof Integer)) {
                    return false;
                } else {
                    int index = (Integer)tag;
                    switch (event.getActionMasked()) {
                        case 0:
                            // Stops the parent from intercepting the rest of the gesture, so the
                            // canvas does not also pan or select while a handle is dragged.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            this.selectedIndex = index;
                            this.refreshHandleColors();
                            // Keep a snapshot of the board so the drag can be recorded as one undo step.
                            if (this.canvas.pendingBoardSnapshot == null) {
                                this.canvas.pendingBoardSnapshot = this.canvas.getCurrentDrawBoard().clone();
                            }

                            return true;
                        // On up or cancel, the pre-drag snapshot goes onto history only if the
                        // board changed, and is cleared either way, so a tap without movement adds
                        // no undo entry.
                        case 1:
                        case 3:
                            this.selectedIndex = -1;
                            this.refreshHandleColors();
                            if (this.canvas.pendingBoardSnapshot != null) {
                                if (!this.canvas.getCurrentDrawBoard().equals(this.canvas.pendingBoardSnapshot)) {
                                    this.canvas.history.push(this.canvas.pendingBoardSnapshot);
                                }

                                this.canvas.pendingBoardSnapshot = null;
                            }

                            return true;
                        case 2:
                            // Event coordinates are relative to the handle view, so adding the
                            // view's position gives container coordinates before they are mapped
                            // into image space.
                            float moveX = view.getX() + event.getX();
                            float moveY = view.getY() + event.getY();
                            PointF imagePoint = this.canvas.viewToImage(moveX, moveY);
                            // Order matters: anchors first, then the raster and selection frame
                            // built from them, then the handles repositioned on the new anchors.
                            material.anchors = this.anchorsWithMovedHandle(material, index, imagePoint);
                            this.updateRaster(material);
                            this.canvas.updateSelectionFrame();
                            this.layoutHandles(material);
                            return true;
                        default:
                            return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Also clears selectedIndex and repaints, so a hidden handle never stays highlighted.
     */
    private void hideHandles() {
        Iterator iterator = this.handles.iterator();

        while(iterator.hasNext()) {
            View handle = (View)iterator.next();
            handle.setVisibility(View.GONE);
        }

        this.selectedIndex = -1;
        this.refreshHandleColors();
    }

    /**
     * The selection frame is refreshed only while this material is still the canvas selection; a
     * render is requested in every case.
     */
    private void onMaterialUpdated(VectorShapeMaterial material) {
        if (this.canvas.selectedMaterial == material) {
            this.canvas.updateSelectionFrame();
        }

        this.canvas.canvasView.requestRender();
    }

    /**
     * A texture id of 0 means no upload result, so size and texture stay unchanged. Otherwise the
     * render core gets the texture and the visible size takes the bitmap's pixel size before the
     * update is handed to BackgroundRunner.
     */
    private void onRasterDone(VectorShapeMaterial material, int w, int h, int texture) {
        if (texture != 0) {
            this.canvas.renderCore.setTexture(material.getId(), texture);
            material.getVisibleParams().width = w;
            material.getVisibleParams().height = h;
            BackgroundRunner.run(() -> {
                this.onMaterialUpdated(material);
            });
        }
    }

    /**
     * Uploads into the material's existing texture id; the callback receives the resulting texture
     * id.
     */
    private void rasterizeMaterial(VectorShapeMaterial material, Bitmap bitmap, int w, int h) {
        this.canvas.renderCore.uploadBitmap(this.canvas.renderCore.textureIdOf(material), bitmap, (texture) -> {
            this.onRasterDone(material, w, h, texture);
        });
    }

    /**
     * Even-odd ray cast: each edge crossing the horizontal line through the point, to the right of
     * it, toggles inside. Example: a triangle (0,0),(10,0),(0,10) and point (2,2) give one
     * crossing, so the result is inside. Fewer than three points are never inside.
     */
    private boolean isInsidePolygon(PointF point, List polygon) {
        if (polygon != null && polygon.size() >= 3) {
            boolean inside = false;
            int j = polygon.size() - 1;

            for(int i = 0; i < polygon.size(); ++i) {
                PointF a = (PointF)polygon.get(i);
                PointF b = (PointF)polygon.get(j);
                boolean crosses = a.y > point.y != b.y > point.y;
                if (crosses) {
                    float xAtY = (b.x - a.x) * (point.y - a.y) / (b.y - a.y + 1.0E-6F) + a.x;
                    if (point.x < xAtY) {
                        inside = !inside;
                    }
                }

                j = i;
            }

            return inside;
        } else {
            return false;
        }
    }

    /**
     * Returns the edit snapshot to identity values: scale 1, rotation 0, origin position, no
     * anchors.
     */
    private void resetEditState() {
        this.editing = false;
        this.editAnchors.clear();
        this.baseScaleX = 1.0F;
        this.baseScaleY = 1.0F;
        this.baseRotation = 0.0F;
        this.basePosition.set(0.0F, 0.0F);
    }

    /**
     * Suspending hides the handles. Resuming rebinds whatever the canvas currently has selected,
     * so the handles rebuild for that material.
     */
    void setSuspended(boolean value) {
        this.suspended = value;
        if (this.suspended) {
            this.hideHandles();
        } else {
            this.bindMaterial(this.canvas.selectedMaterial);
        }
    }

    /**
     * Shifts every anchor by (dx, dy) into a new list assigned to the material; a zero shift or
     * missing anchors leaves the list untouched.
     */
    void translateAnchors(VectorShapeMaterial material, float dx, float dy) {
        if (material != null && material.anchors != null) {
            if (dx != 0.0F || dy != 0.0F) {
                ArrayList moved = new ArrayList();
                Iterator iterator = material.anchors.iterator();

                while(iterator.hasNext()) {
                    PointF anchor = (PointF)iterator.next();
                    moved.add(new PointF(anchor.x + dx, anchor.y + dy));
                }

                material.anchors = moved;
            }
        }
    }

    /**
     * Shows handles for a vector shape and hides them for anything else or while suspended. The
     * spline conversion runs before the handle count is taken, so a three-point spline ends up
     * with four anchors and four handles.
     */
    void bindMaterial(MaterialBase base) {
        if (this.suspended) {
            this.hideHandles();
        } else {
            if (base instanceof VectorShapeMaterial) {
                VectorShapeMaterial material = (VectorShapeMaterial)base;
                // A three-point spline is converted to four control points.
                if (material.shapeKind == VectorShapeMaterial.ShapeKind.SPLINE && material.anchors != null && material.anchors.size() == 3) {
                    PointF p0 = (PointF)material.anchors.get(0);
                    PointF p1 = (PointF)material.anchors.get(1);
                    PointF p2 = (PointF)material.anchors.get(2);
                    // Inner points lie two thirds of the way from each end toward the old middle
                    // point. Example: (0,0),(30,30),(60,0) become (0,0),(20,20),(40,20),(60,0).
                    // The raster is redrawn because the anchor list changed.
                    PointF h1 = new PointF(p0.x + (p1.x - p0.x) * 2.0F / 3.0F, p0.y + (p1.y - p0.y) * 2.0F / 3.0F);
                    PointF h2 = new PointF(p2.x + (p1.x - p2.x) * 2.0F / 3.0F, p2.y + (p1.y - p2.y) * 2.0F / 3.0F);
                    List expanded = new ArrayList();
                    expanded.add(new PointF(p0.x, p0.y));
                    expanded.add(h1);
                    expanded.add(h2);
                    expanded.add(new PointF(p2.x, p2.y));
                    material.anchors = expanded;
                    this.updateRaster(material);
                }

                int count = this.handleCountFor(material);
                this.ensureHandleCount(count);
                this.layoutHandles(material);
                this.refreshHandleColors();
            } else {
                this.hideHandles();
            }

        }
    }

    /**
     * Syncs visible params to the anchors before rendering, so the bitmap and the material's
     * position and size agree. The render runs on the calling thread; the upload is queued on
     * canvasView's event queue, and a null bitmap skips it.
     */
    void updateRaster(VectorShapeMaterial material) {
        if (material != null) {
            material.syncVisibleParamsToAnchors(material.resolveRenderPadding());
            Bitmap bitmap = TextBitmapRenderer.renderShapeMaterial(material);
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                this.canvas.canvasView.queueEvent(() -> {
                    this.rasterizeMaterial(material, bitmap, w, h);
                });
            }
        }
    }

    /**
     * Folds the scale, rotation and move applied since beginEdit into fresh anchors. Each snapshot
     * anchor's offset from the old position is scaled by the scale ratio, rotated by the rotation
     * change, and placed around the current position. Example: base scale 1, rotation 0, position
     * (0,0); current scale 2, rotation 90, position (100,50). Anchor (10,0) then becomes (100,70).
     * Scale and rotation are reset to identity afterward, so the transform is not applied twice.
     * Without a snapshot, only the edit state is reset.
     */
    void commitEdit(VectorShapeMaterial material) {
        if (material != null && !this.editAnchors.isEmpty()) {
            float currentScaleX = material.getVisibleParams().scaleX;
            float currentScaleY = material.getVisibleParams().scaleY;
            float currentRotation = material.getVisibleParams().rotation;
            // A base scale of 0 would divide by zero, so the factor falls back to 1.
            float scaleFactorX = this.baseScaleX != 0.0F ? currentScaleX / this.baseScaleX : 1.0F;
            float scaleFactorY = this.baseScaleY != 0.0F ? currentScaleY / this.baseScaleY : 1.0F;
            float rotationDelta = (float)Math.toRadians(currentRotation - this.baseRotation);
            float cos = (float)Math.cos(rotationDelta);
            float sin = (float)Math.sin(rotationDelta);
            float basePosX = this.basePosition.x;
            float basePosY = this.basePosition.y;
            float currentX = material.getVisibleParams().x;
            float currentY = material.getVisibleParams().y;
            List finalAnchors = new ArrayList();
            Iterator iterator = this.editAnchors.iterator();

            // Bake the transform applied since beginEdit into the anchor positions.
            while(iterator.hasNext()) {
                PointF anchor = (PointF)iterator.next();
                float dx = anchor.x - basePosX;
                float dy = anchor.y - basePosY;
                float scaledDx = dx * scaleFactorX;
                float scaledDy = dy * scaleFactorY;
                float rotatedDx = scaledDx * cos - scaledDy * sin;
                float rotatedDy = scaledDx * sin + scaledDy * cos;
                finalAnchors.add(new PointF(currentX + rotatedDx, currentY + rotatedDy));
            }

            material.anchors = finalAnchors;
            material.getVisibleParams().scaleX = 1.0F;
            material.getVisibleParams().scaleY = 1.0F;
            material.getVisibleParams().rotation = 0.0F;
            this.updateRaster(material);
            this.resetEditState();
            this.setSuspended(false);
        } else {
            this.resetEditState();
            this.setSuspended(false);
        }
    }

    /**
     * Starts a whole-shape edit by copying the transform and anchors and suspending the handles. A
     * second call while already editing is ignored, so the first snapshot stays as the base for
     * commitEdit.
     */
    void beginEdit(MaterialBase base) {
        if (base instanceof VectorShapeMaterial) {
            if (!this.editing) {
                VectorShapeMaterial material = (VectorShapeMaterial)base;
                this.editing = true;
                this.baseScaleX = material.getVisibleParams().scaleX;
                this.baseScaleY = material.getVisibleParams().scaleY;
                this.baseRotation = material.getVisibleParams().rotation;
                this.basePosition.set(material.getVisibleParams().x, material.getVisibleParams().y);
                this.editAnchors.clear();
                if (material.anchors != null) {
                    Iterator iterator = material.anchors.iterator();

                    while(iterator.hasNext()) {
                        PointF anchor = (PointF)iterator.next();
                        this.editAnchors.add(new PointF(anchor.x, anchor.y));
                    }
                }

                this.setSuspended(true);
            }
        }
    }

    /**
     * Bounds of the anchors as they were at beginEdit, or null when no edit snapshot exists.
     */
    RectF getEditBounds() {
        return this.editAnchors.isEmpty() ? null : this.boundsOf(this.editAnchors);
    }

    /**
     * Must run before handles can appear. It sets the handle size and colors and adds a
     * match-parent container to the canvas. The container does not clip, so handles centered on
     * edge anchors stay fully drawn.
     */
    void initView(Context context) {
        this.handleSize = DensityUtils.dpToPx(16.0F);
        this.normalColor = ContextCompat.getColor(context, 2131035137);
        this.selectedColor = ContextCompat.getColor(context, 2131034237);
        this.strokeColor = Color.argb(191, 0, 0, 0);
        this.container = new FrameLayout(context);
        this.container.setClipChildren(false);
        this.container.setClipToPadding(false);
        this.canvas.addView(this.container, new android.widget.FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * x and y must be in image coordinates, the same space as the anchors. The tolerance grows
     * with stroke width: a stroke of 4 gives 9, raised to the floor of 12, and a stroke of 20
     * gives 21. Fewer than two anchors never hit.
     */
    boolean hitTest(float x, float y, VectorShapeMaterial material) {
        if (material != null && material.anchors != null && material.anchors.size() >= 2) {
            PointF p = new PointF(x, y);
            float threshold = Math.max(12.0F, material.strokeWidth * 0.75F + 6.0F);
            VectorShapeMaterial.ShapeKind kind = material.shapeKind;
            if (kind == null) {
                kind = VectorShapeMaterial.ShapeKind.LINE;
            }

            switch (kind) {
                case LINE:
                case ARROW:
                    // LINE and ARROW use only the first two anchors.
                    return this.distanceToSegment(p, (PointF)material.anchors.get(0), (PointF)material.anchors.get(1)) <= threshold;
                case ZIGZAG:
                    if (material.anchors.size() < 2) {
                        return false;
                    }

                    return this.distanceToPolyline(p, this.zigzagPoints((PointF)material.anchors.get(0), (PointF)material.anchors.get(1), material.zigzagAmplitude, material.zigzagWavelength)) <= threshold;
                case SPLINE:
                    return this.distanceToPolyline(p, VectorShapeMaterial.catmullRomPoints(material.anchors, 24)) <= threshold;
                case RECTANGLE:
                    // Uses the axis-aligned box of the anchors, so a rotated anchor set is tested
                    // against its bounding box. A filled rectangle hits anywhere inside; otherwise
                    // only near the edges.
                    RectF rect = this.boundsOf(material.anchors);
                    return material.isFillEnabled && rect.contains(p.x, p.y) ? true : this.distanceToRect(p, rect) <= threshold;
                case CIRCLE:
                    if (material.anchors.size() < 3) {
                        return false;
                    } else {
                        PointF center;
                        float ux;
                        float uy;
                        float vx;
                        float vy;
                        // Four anchors use the same axis layout as circleHandlePoints; three
                        // anchors read p0 as the center and p1 and p2 as the ends of the two axes.
                        if (material.anchors.size() >= 4) {
                            PointF p0 = (PointF)material.anchors.get(0);
                            PointF p1 = (PointF)material.anchors.get(1);
                            PointF p2 = (PointF)material.anchors.get(2);
                            PointF p3 = (PointF)material.anchors.get(3);
                            center = new PointF((p0.x + p1.x + p2.x + p3.x) / 4.0F, (p0.y + p1.y + p2.y + p3.y) / 4.0F);
                            ux = p1.x - center.x;
                            uy = p1.y - center.y;
                            vx = p0.x - center.x;
                            vy = p0.y - center.y;
                        } else {
                            PointF p0 = (PointF)material.anchors.get(0);
                            PointF p1 = (PointF)material.anchors.get(1);
                            PointF p2 = (PointF)material.anchors.get(2);
                            center = new PointF(p0.x, p0.y);
                            ux = p1.x - center.x;
                            uy = p1.y - center.y;
                            vx = p2.x - center.x;
                            vy = p2.y - center.y;
                        }

                        float rx = (float)Math.hypot(ux, uy);
                        float ry = (float)Math.hypot(vx, vy);
                        if (!(rx <= 0.0F) && !(ry <= 0.0F)) {
                            // Normalized ellipse coordinates: 1.0 lies on the outline.
                            float px = p.x - center.x;
                            float py = p.y - center.y;
                            float dx = px * (ux / rx) + py * (uy / rx);
                            float dy = px * (vx / ry) + py * (vy / ry);
                            // Example: rx=20, ry=10, and a point offset (10,5) along the axes give
                            // norm≈0.707, a hit when filled. Unfilled, a threshold of 12 gives a
                            // band of 12/20=0.6, so a norm from 0.4 to 1.6 counts.
                            float nx = dx / rx;
                            float ny = dy / ry;
                            float norm = (float)Math.sqrt(nx * nx + ny * ny);
                            if (material.isFillEnabled) {
                                return norm <= 1.0F;
                            } else {
                                float band = threshold / Math.max(rx, ry);
                                return Math.abs(norm - 1.0F) <= band;
                            }
                        }

                        return false;
                    }
                case TRIANGLE:
                case PENTAGON:
                case HEXAGON:
                    if (material.anchors.size() < 3) {
                        return false;
                    } else {
                        // Polygons use the anchors as vertices in order, closing back to the
                        // first; filled shapes also hit anywhere inside.
                        return material.isFillEnabled && this.isInsidePolygon(p, material.anchors) ? true : this.distanceToPolygon(p, material.anchors) <= threshold;
                    }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    boolean isSuspended() {
        return this.suspended;
    }

    boolean isEditing() {
        return this.editing;
    }

    /**
     * Same as updateRaster, exposed for callers that only need the shape rendered again.
     */
    void redraw(VectorShapeMaterial material) {
        this.updateRaster(material);
    }
}
