/*
 * Draws alignment guides on a MECanvas while the selected item is moved, rotated or resized, and
 * outlines another item that a resize has matched. createViews must run first: it adds the guide
 * view and the item frame to the canvas, and until then every show method returns early because
 * guideView is null. collectSnapTargets and buildSnapItem turn board materials into SnapEngine
 * items. The show methods convert board coordinates to view pixels and store lines and labels
 * under one of three named layers, so snap, rotation and scale guides are replaced or cleared
 * independently. The guide view stays visible only while some layer has content.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.ChessBoardMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.utils.DensityUtils;

import guide.GuideView;
import guide.ItemFrame;
import snap.SnapEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CanvasGuideController {

    /**
     * Layer keys: each show method writes and clears only its own layer, leaving the others in
     * place.
     */
    private static final String CANVAS_LAYER_SNAP = "snap";
    private static final String CANVAS_LAYER_ROTATION = "rotation";
    private static final String CANVAS_LAYER_SCALE = "scale";

    private final MECanvas canvas;

    private GuideView guideView;
    private ItemFrame itemFrame;

    /**
     * Shared SnapEngine holding the thresholds set in the constructor; getGuideConfig hands this
     * same instance to callers.
     */
    private final SnapEngine guideConfig = new SnapEngine();

    CanvasGuideController(MECanvas canvas) {
        this.canvas = canvas;
        guideConfig.angleThreshold = 1f;
        guideConfig.angleRange = 1f;
        guideConfig.angleSnapDistance = 0.35f;

        // Distance thresholds are given in dp and passed through DensityUtils.dpToPx, while the
        // angle settings above are used unconverted.
        guideConfig.guideThreshold = DensityUtils.dpToPx(3f);
        guideConfig.snapRange = DensityUtils.dpToPx(7f);
        guideConfig.sizeThreshold = DensityUtils.dpToPx(3f);
        guideConfig.sizeRange = DensityUtils.dpToPx(7f);
    }

    void createViews(Context context) {
        guideView = new GuideView(context);
        // The guide view fills the canvas and starts hidden; it is shown only once a layer gets
        // content.
        canvas.addView(guideView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        guideView.setVisibility(View.GONE);

        itemFrame = new ItemFrame(context);
        itemFrame.setVisibility(View.GONE);
        canvas.addView(itemFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // The frame is added after the guide view and brought to front, so it draws above the
        // guide lines and the canvas's earlier children.
        itemFrame.bringToFront();
    }

    /**
     * Returns null for a null material or a zero or negative width or height, so callers can drop
     * it. Unscaled size, scale, rotation and position are passed separately.
     */
    SnapEngine.SnapItem buildSnapItem(MaterialBase material) {
        if (material == null) return null;

        VisibleParams v = material.getVisibleParams();
        float w = v.width;
        float h = v.height;
        if (w <= 0 || h <= 0) return null;

        return new SnapEngine.SnapItem(
                material.getId(),
                w, h,
                v.scaleX, v.scaleY,
                v.rotation,
                v.x, v.y
        );
    }

    /**
     * Skips the selected item itself, the background, chessboard and brush materials, and hidden
     * items. Every other material with a positive size becomes a snap target.
     */
    List collectSnapTargets(MaterialBase selected) {
        List out = new ArrayList<>();

        var board = canvas.getCurrentDrawBoard();
        MaterialBase background = canvas.getBackgroundMaterial();

        for (MaterialBase m : board.getMaterials()) {
            if (m == selected) continue;
            if (m == background) continue;
            if (m instanceof ChessBoardMaterial) continue;
            if (m instanceof BrushMaterial) continue;
            if (!m.isVisible()) continue;

            SnapEngine.SnapItem si = buildSnapItem(m);
            if (si != null) out.add(si);
        }
        return out;
    }

    /**
     * Each element of eff is cast to SnapLine, so other element types throw. A null or empty list
     * clears only the snap layer.
     */
    void showSnapGuides(List eff) {
        if (guideView == null) return;

        if (eff == null || eff.isEmpty()) {
            guideView.clear(CANVAS_LAYER_SNAP);
            guideView.setVisibility(guideView.hasContent() ? View.VISIBLE : View.GONE);
            return;
        }

        float canvasScale = canvas.getCanvasScale();
        float centerX = canvas.getBoardCenterX();
        float centerY = canvas.getBoardCenterY();

        float centerTolerancePx = DensityUtils.dpToPx(1f);
        // A 1 dp screen tolerance is divided by the canvas scale to get board units. For example,
        // 3 px at scale 2 allows 1.5 board units.
        float centerTolerance = centerTolerancePx / canvasScale;

        int segPx = guideView.getGuideHalfLengthPx();
        int maxAllowed = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        // Caps the tick length at half the smaller view side, so the two ticks on one axis never
        // overlap. For example, a 400x300 view allows at most 150 px.
        if (segPx > maxAllowed) segPx = maxAllowed;

        List<GuideView.GuideLine> lines = new ArrayList<>();
        List<GuideView.GuideLabel> labels = new ArrayList<>();

        for (Object o : eff) {
            SnapEngine.SnapLine sl = (SnapEngine.SnapLine) o;

            // Centre-aligned guides are drawn as short ticks at both edges instead of a full line
            boolean isMidGuide = isMidGuideAligned(sl, centerTolerance);
            if (sl.axis == SnapEngine.Axis.X) {
                // Board x to view x: add the pan, multiply by the scale and offset from the board
                // centre. For example, position 10, pan 5, scale 2 and centerX 540 give 570.
                float xCanvas = centerX + (float) ((sl.position + canvas.getBoardPanX()) * canvasScale);
                if (isMidGuide) {
                    lines.add(new GuideView.GuideLine(
                            xCanvas, 0f,
                            xCanvas, (float) segPx,
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                    lines.add(new GuideView.GuideLine(
                            xCanvas, (float) (canvas.getHeight() - segPx),
                            xCanvas, (float) canvas.getHeight(),
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                } else {
                    lines.add(new GuideView.GuideLine(
                            xCanvas, 0f,
                            xCanvas, (float) canvas.getHeight(),
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                }
            } else {
                // The y axis is flipped because board y grows upward and view y grows downward.
                // For example, position 10, pan 0, scale 2 and centerY 960 give 940.
                float yScreen = centerY - (float) ((sl.position + canvas.getBoardPanY()) * canvasScale);
                if (isMidGuide) {
                    lines.add(new GuideView.GuideLine(
                            0f, yScreen,
                            (float) segPx, yScreen,
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                    lines.add(new GuideView.GuideLine(
                            (float) (canvas.getWidth() - segPx), yScreen,
                            (float) (canvas.getWidth()), yScreen,
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                } else {
                    lines.add(new GuideView.GuideLine(
                            0f, yScreen,
                            (float) canvas.getWidth(), yScreen,
                            false,
                            CANVAS_LAYER_SNAP
                    ));
                }
            }
        }

        // Snap guides carry no labels, so an empty label list is passed.
        applyGuides(CANVAS_LAYER_SNAP, lines, labels);
    }

    /**
     * Draws a line through the selected item's centre at angleDeg, clipped to the view, plus a
     * rounded degree label. Inactive or no selection clears only the rotation layer.
     */
    void showRotationGuide(float angleDeg, boolean active) {
        if (guideView == null) return;

        if (!active || canvas.selectedMaterial == null) {
            guideView.clear(CANVAS_LAYER_ROTATION);
            guideView.setVisibility(guideView.hasContent() ? View.VISIBLE : View.GONE);
            return;
        }

        PointF pivot = canvas.toCanvasPoint(
                canvas.selectedMaterial.getVisibleParams().x,
                canvas.selectedMaterial.getVisibleParams().y
        );
        float cx = pivot.x;
        float cy = pivot.y;

        float rad = (float) Math.toRadians(angleDeg);
        // The direction is (sin, cos): 0° gives (0, 1), a vertical line, and 90° gives (1, 0), a
        // horizontal one.
        float dx = (float) Math.sin(rad);
        float dy = (float) Math.cos(rad);

        List pts = computeLineClipPoints(cx, cy, dx, dy,
                (float) canvas.getWidth(),
                (float) canvas.getHeight()
        );

        PointF a;
        PointF b;
        // Fewer than two clip points happen when the line misses the view or the view has no size.
        // The line is then extended by twice the view diagonal each way, so it still crosses the
        // whole view.
        if (pts.size() >= 2) {
            a = (PointF) pts.get(0);
            b = (PointF) pts.get(1);
        } else {
            float L = (float) Math.hypot(canvas.getWidth(), canvas.getHeight()) * 2f;
            a = new PointF(cx - dx * L, cy - dy * L);
            b = new PointF(cx + dx * L, cy + dy * L);
        }

        int degInt = Math.round(angleDeg);
        // Rounding can reach 360, for example 359.6, which is shown as 0° to keep labels in 0–359.
        if (degInt == 360) degInt = 0;
        String deg = degInt + "°";

        List lines = new ArrayList<>();
        List labels = new ArrayList<>();

        lines.add(new GuideView.GuideLine(
                a.x, a.y,
                b.x, b.y,
                true,
                CANVAS_LAYER_ROTATION
        ));

        // The label sits 26 dp right of and above the pivot.
        labels.add(new GuideView.GuideLabel(
                deg,
                cx + DensityUtils.dpToPx(26f),
                cy - DensityUtils.dpToPx(26f),
                CANVAS_LAYER_ROTATION
        ));

        applyGuides(CANVAS_LAYER_ROTATION, lines, labels);
    }

    /**
     * A missing or inactive result, or one without dimension or size, clears the scale layer and
     * hides the item frame.
     */
    void showScaleGuide(SnapEngine.ResizeResult result) {
        if (guideView == null) return;

        if (result == null || !result.active || result.dimension == null || result.size == null) {
            guideView.clear(CANVAS_LAYER_SCALE);
            guideView.setVisibility(guideView.hasContent() ? View.VISIBLE : View.GONE);
            hideItemFrame();
            return;
        }

        PointF pivot = canvas.toCanvasPoint(
                canvas.selectedMaterial.getVisibleParams().x,
                canvas.selectedMaterial.getVisibleParams().y
        );

        float cx = pivot.x;
        float cy = pivot.y;

        // Text is built as, for example, size 199.6 on WIDTH with target ITEM giving "W=200 px
        // (Item)". Any other target adds no suffix.
        int size = Math.round(result.size);

        String label;
        if (result.target == SnapEngine.SizeTarget.ARTBOARD) {
            label = "Board";
        } else if (result.target == SnapEngine.SizeTarget.ITEM) {
            label = "Item";
        } else {
            label = "";
        }

        String textToShow;
        if (result.dimension == SnapEngine.Dimension.WIDTH) {
            textToShow = "W=" + size + " px";
        } else {
            textToShow = "H=" + size + " px";
        }

        if (!label.isEmpty()) {
            textToShow = textToShow + " (" + label + ")";
        }

        // The guide spans the whole view through the pivot, inset 8 dp at both ends.
        int clampMarginPx = DensityUtils.dpToPx(8f);

        List lines = new ArrayList<>();
        List labels = new ArrayList<>();

        if (result.dimension == SnapEngine.Dimension.WIDTH) {
            lines.add(new GuideView.GuideLine(
                    clampMarginPx, cy,
                    canvas.getWidth() - clampMarginPx, cy,
                    true,
                    CANVAS_LAYER_SCALE
            ));
            labels.add(new GuideView.GuideLabel(
                    textToShow,
                    cx,
                    cy - DensityUtils.dpToPx(18f),
                    CANVAS_LAYER_SCALE
            ));
        } else {
            lines.add(new GuideView.GuideLine(
                    cx, clampMarginPx,
                    cx, canvas.getHeight() - clampMarginPx,
                    true,
                    CANVAS_LAYER_SCALE
            ));
            labels.add(new GuideView.GuideLabel(
                    textToShow,
                    cx + DensityUtils.dpToPx(22f),
                    cy,
                    CANVAS_LAYER_SCALE
            ));
        }

        applyGuides(CANVAS_LAYER_SCALE, lines, labels);
        // The frame is updated after the guides, so it tracks the same result.
        updateItemFrame(result);
    }

    /**
     * Replaces lines and labels with empty lists and hides the guide view; the item frame is left
     * as it is.
     */
    void clearGuides() {
        if (guideView == null) return;
        guideView.setGuideLines(Collections.emptyList());
        guideView.setGuideLabels(Collections.emptyList());
        guideView.setShowVertical(false);
        guideView.setShowHorizontal(false);
        guideView.setVisibility(View.GONE);
    }

    void hideItemFrame() {
        if (itemFrame != null) {
            itemFrame.setVisibility(View.GONE);
        }
    }

    void refresh() {
        if (guideView != null) guideView.invalidate();
    }

    SnapEngine getGuideConfig() {
        return guideConfig;
    }

    /**
     * Null lists become empty ones, then the layer's content is replaced. The vertical and
     * horizontal flags are switched off on every call, and visibility follows whether any layer
     * still has content.
     */
    private void applyGuides(String layer, List lines, List labels) {
        if (guideView == null) return;

        if (lines == null) lines = Collections.emptyList();
        if (labels == null) labels = Collections.emptyList();

        guideView.setGuides(layer, lines, labels);

        guideView.setShowVertical(false);
        guideView.setShowHorizontal(false);

        guideView.setVisibility(guideView.hasContent() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for MID-aligned lines at board position 0 within tol.
     */
    private boolean isMidGuideAligned(SnapEngine.SnapLine sl, float tol) {
        if (sl == null) return false;
        if (sl.alignment != SnapEngine.Alignment.MID) return false;
        return Math.abs(sl.position - 0f) <= tol;
    }

    // Intersects the line through (cx, cy) with the view edges; if more than two hits, keeps the farthest pair
    private List computeLineClipPoints(float cx, float cy, float dx, float dy, float W, float H) {
        // Works on the parametric line (cx + t·dx, cy + t·dy), solving t for each of the four
        // edges. For example, centre (100, 100) with direction (0, 1) in a 200x400 view hits only
        // the top and bottom edges: (100, 0) and (100, 400).
        List pts = new ArrayList<>();
        if (W <= 0 || H <= 0) return pts;

        // An edge pair is skipped when the matching direction component is near zero, avoiding
        // division by almost nothing.
        float eps = 1e-6f;

        if (Math.abs(dx) > eps) {
            float t0 = (0f - cx) / dx;
            float y0 = cy + t0 * dy;
            // Bounds are widened by 1 px so hits exactly on an edge survive float rounding.
            addPointIfInBounds(pts, 0f, y0, -1f, -1f, W + 1f, H + 1f);

            float t1 = (W - cx) / dx;
            float y1 = cy + t1 * dy;
            addPointIfInBounds(pts, W, y1, -1f, -1f, W + 1f, H + 1f);
        }

        if (Math.abs(dy) > eps) {
            float t0 = (0f - cy) / dy;
            float x0 = cx + t0 * dx;
            addPointIfInBounds(pts, x0, 0f, -1f, -1f, W + 1f, H + 1f);

            float t1 = (H - cy) / dy;
            float x1 = cx + t1 * dx;
            addPointIfInBounds(pts, x1, H, -1f, -1f, W + 1f, H + 1f);
        }

        // Zero or one point is returned as is when the line misses or only grazes the view. The
        // caller then falls back.
        if (pts.size() <= 2) return pts;

        PointF a = (PointF) pts.get(0);
        PointF b = (PointF) pts.get(1);
        // Near a corner, up to four distinct hits can survive, so every pair is checked and the
        // farthest two are kept.
        float bestD2 = 0f;
        for (int i = 0; i < pts.size(); i++) {
            for (int j = i + 1; j < pts.size(); j++) {
                float dxx = ((PointF) pts.get(i)).x - ((PointF) pts.get(j)).x;
                float dyy = ((PointF) pts.get(i)).y - ((PointF) pts.get(j)).y;
                float d2 = dxx * dxx + dyy * dyy;
                if (d2 > bestD2) {
                    bestD2 = d2;
                    a = (PointF) pts.get(i);
                    b = (PointF) pts.get(j);
                }
            }
        }

        List out = new ArrayList<>();
        out.add(a);
        out.add(b);
        return out;
    }

    private void addPointIfInBounds(List out, float px, float py, float minX, float minY, float maxX, float maxY) {
        // Rejects NaN or infinite coordinates, which a tiny direction component can produce.
        if (!Float.isFinite(px) || !Float.isFinite(py)) return;

        if (px < minX || px > maxX) return;
        if (py < minY || py > maxY) return;

        // Skip points that (almost) coincide with one already collected
        float e = 0.5f;
        for (Object o : out) {
            PointF p = (PointF) o;
            if (Math.abs(p.x - px) < e && Math.abs(p.y - py) < e) return;
        }
        out.add(new PointF(px, py));
    }

    /**
     * Shows the frame only when the resize matched another item by id. The frame is hidden if that
     * item is missing, selected, the background or invisible.
     */
    private void updateItemFrame(SnapEngine.ResizeResult result) {
        if (itemFrame == null) return;

        if (result == null || !result.active || result.target != SnapEngine.SizeTarget.ITEM || result.itemId == null) {
            hideItemFrame();
            return;
        }

        var board = canvas.getCurrentDrawBoard();
        MaterialBase target = canvas.findMaterialById(board.getMaterials(), result.itemId);
        MaterialBase bg = canvas.getBackgroundMaterial();

        if (target == null || target == canvas.selectedMaterial || target == bg || !target.isVisible()) {
            hideItemFrame();
            return;
        }

        float canvasScale = canvas.getCanvasScale();
        // On-screen size is width × |scaleX| × canvas scale. The absolute value keeps a mirrored
        // item positive: for example, 100 × |-1.5| × 2 = 300.
        float w = target.getVisibleParams().width * Math.abs(target.getVisibleParams().scaleX) * canvasScale;
        float h = target.getVisibleParams().height * Math.abs(target.getVisibleParams().scaleY) * canvasScale;

        if (!Float.isFinite(w) || !Float.isFinite(h) || w <= 0 || h <= 0) {
            hideItemFrame();
            return;
        }

        int iw = Math.round(w);
        int ih = Math.round(h);

        // Layout params are rewritten only when the rounded size changes, since setLayoutParams
        // requests a new layout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) itemFrame.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(iw, ih);
            itemFrame.setLayoutParams(lp);
        } else if (lp.width != iw || lp.height != ih) {
            lp.width = iw;
            lp.height = ih;
            itemFrame.setLayoutParams(lp);
        }

        // The pivot is set to the frame's centre, so the rotation below turns it about the item's
        // centre.
        itemFrame.setPivotX(iw / 2f);
        itemFrame.setPivotY(ih / 2f);

        PointF center = canvas.toCanvasPoint(
                target.getVisibleParams().x,
                target.getVisibleParams().y
        );

        // Places the top-left corner half a frame away from the item's view-space centre.
        itemFrame.setX(center.x - iw / 2f);
        itemFrame.setY(center.y - ih / 2f);

        // The rotation sign is negated, matching the flipped y axis between board and view
        // coordinates.
        itemFrame.setRotation(-target.getVisibleParams().rotation);

        itemFrame.setVisibility(View.VISIBLE);
    }
}
