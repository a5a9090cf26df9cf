/*
 * Turns touch gestures on a canvas into selecting, moving, scaling and rotating board materials,
 * or into stroke drawing, panning and zooming when drawing mode is on or no material can be
 * edited. Taps hit-test the current board's materials in board coordinates, using the rotated
 * bounds plus a sampled bitmap alpha for images, and then set or clear the canvas's selected
 * material. Drags, pinches and rotations write straight into the selected material's visible
 * params, passing positions, sizes and angles through the snap overlay's guide config and ticking
 * haptics when a snap lands. Per-gesture state is kept in fields: onDown resets them, the begin
 * and first-event paths fill them, the update paths read them, and onGestureEnd or onTransformEnd
 * clear them. onDown clones the board when a material is selected, and the end callbacks push that
 * clone to history only if the board has changed since.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.ChessBoardMaterial;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.HapticHelper;
import com.talrovan.magiceraser.utils.AngleUtils;

import snap.SnapEngine;
import snap.GestureHandlerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gesture handler cho MECanvas
 * Xử lý các gesture: tap, double tap, scroll, scale, rotate
 */
final class MaterialGestureHandler extends GestureHandlerBase {

    /**
     * Owning canvas; the handlers read its mode flags, selection, popup, snap overlay and zoom
     * controller from it and write their results back to it.
     */
    private final MECanvas canvas;

    /**
     * Passes the canvas's context to the base detector.
     */
    MaterialGestureHandler(MECanvas canvas) {
        super(canvas.getContext());
        this.canvas = canvas;
    }

    /**
     * Material center captured on the first scroll of a drag; null means no drag is in progress.
     * Each scroll sets the position from this anchor plus the running totals rather than adding a
     * delta to the current position, so an offset applied by a snap on one step does not carry
     * into the next.
     */
    private PointF dragAnchor = null;
    /**
     * Screen-pixel scroll distances summed since the drag anchor was taken.
     */
    private float totalDragX = 0f;
    private float totalDragY = 0f;
    /**
     * True while a pinch or two-finger transform runs. It makes handleScroll ignore single-finger
     * drags, and it tells handleScale to capture its start values only on the first event.
     */
    private boolean scaleStarted = false;
    /**
     * Product of every scale step since the pinch began, e.g. steps 1.1 then 1.2 give 1.32,
     * applied to the start scale rather than to the current one.
     */
    private float scaleFactor = 1f;
    /**
     * Displayed size at gesture start (width times absolute scaleX, height times absolute scaleY),
     * which is the size passed to snapResize.
     */
    private float startWidth;
    private float startHeight;
    /**
     * Signed scales at gesture start; their signs are reapplied to every new scale so a mirrored
     * material stays mirrored.
     */
    private float startScaleX;
    private float startScaleY;
    /**
     * Board-space point under the gesture center, refreshed on every scale or transform event, so
     * moving the fingers also moves the material.
     */
    private final PointF pivot = new PointF();
    /**
     * Pivot expressed in the material's unrotated, unscaled local frame. Multiplying it by the new
     * scale and rotating it gives the center offset that keeps the same local point under the
     * fingers.
     */
    private final PointF pivotOffset = new PointF();
    /**
     * Cached cosine and sine of the material's rotation, used by handleScale to rotate the pivot
     * offset back into board space.
     */
    private float cosRotation = 1f;
    private float sinRotation = 0f;
    private boolean rotationStarted = false;
    /**
     * Material captured by onTransformBegin. If null, onTransform zooms the canvas instead of
     * editing a material.
     */
    private MaterialBase touchedMaterial = null;
    /**
     * Position and rotation at transform start; onTransform adds the gesture's total angle to
     * startRotation.
     */
    private final PointF startPosition = new PointF();
    private float startRotation = 0f;

    /**
     * Reports combined transforms as enabled only outside drawing mode and when gestures are not
     * being delegated.
     */
    @Override
    protected boolean isTransformGestureEnabled() { return !canvas.isDrawingMode() && !canvas.delegateGestures; }
    @Override
    protected boolean onDoubleTap(android.view.MotionEvent event) {
        // Drawing mode and blocked input consume the double tap without acting on it.
        if (canvas.isDrawingMode()) return true;
        if (canvas.inputBlocked) return true;
        PointF canvasPoint = canvas.screenToBoard(event.getX(), event.getY());

        float sceneX = canvasPoint.x;
        float sceneY = canvasPoint.y;

        List<MaterialBase> materials = canvas.getCurrentDrawBoard().getMaterials();
        MaterialBase hit = null;

        // Walks the list from its end, so the last text material in list order that passes every
        // check wins. Materials that are not text are skipped rather than blocking the search, so
        // a text lying under an image can still be hit.
        for (int i = materials.size() - 1; i >= 0; i--) {
            MaterialBase material = materials.get(i);
            if (canvas.foregroundLocked && material.isForeground()) continue;
            if (!(material instanceof TextMaterial)) continue;
            if (!material.isVisible()) continue;
            if (!hitTestMaterial(sceneX, sceneY, material)) continue;

            hit = material;

            break;
        }

        // Selects the text first, if it is not already selected, so the selection UI matches, then
        // hands it to the edit listener. Returns false when no text was hit.
        if (hit instanceof TextMaterial textMaterial) {
            if (canvas.selectedMaterial != hit) {
                canvas.selectedMaterial = hit;
                canvas.refreshMaterial(hit);
                canvas.canvasView.requestRender();
                canvas.notifySelectionChanged();
            }
            if (canvas.textEditListener != null) {
                canvas.textEditListener.onEditText(textMaterial);
            }

            return true;
        }

        return false;
    }

    @Override
    protected boolean onSingleTap(android.view.MotionEvent event) {
        // As with double tap, drawing mode and blocked input consume the tap; an open popup is
        // closed before hit testing.
        if (canvas.isDrawingMode()) return true;
        if (canvas.inputBlocked) return true;
        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }
        PointF canvasPoint = canvas.screenToBoard(event.getX(), event.getY());

        float sceneX = canvasPoint.x;
        float sceneY = canvasPoint.y;

        List<MaterialBase> candidates = new ArrayList<>();
        boolean touchedLockedForeground = false;
        List<MaterialBase> orderedMaterials = canvas.getCurrentDrawBoard().getMaterials();
        // Checks every material in list order. Locked foreground materials never become
        // candidates, but a visible hit on one is recorded.
        for (MaterialBase material : orderedMaterials) {
            if (canvas.foregroundLocked && material.isForeground()) {
                if (material.isVisible() && hitTestMaterial(sceneX, sceneY, material)) {
                    touchedLockedForeground = true;
                }
                continue;
            }
            // Chessboard materials are never selectable by tap.
            if (material instanceof ChessBoardMaterial) continue;
            if (!material.isVisible()) continue;
            if (hitTestMaterial(sceneX, sceneY, material)) {
                candidates.add(material);
            }
        }

        // A hit on a locked foreground takes priority over all other hits, but only when a
        // listener is set; without one, the tap falls through to the remaining candidates.
        if (touchedLockedForeground && canvas.lockedForegroundListener != null) {
            canvas.lockedForegroundListener.onLockedForegroundTapped();
            return true;
        }

        // Nothing was hit, so any selection is cleared and false is returned, leaving the tap
        // unconsumed.
        if (candidates.isEmpty()) {
            if (canvas.selectedMaterial != null) {
                canvas.selectedMaterial = null;
                canvas.onSelectionCleared();
                canvas.canvasView.requestRender();
                canvas.notifySelectionChanged();
            }
            return false;
        }

        // Sorts by layerIndex in descending order. Collections.sort is stable, so materials with
        // equal indices keep their list order and the earlier one wins.
        Collections.sort(candidates, new Comparator<MaterialBase>() {
            @Override
            public int compare(MaterialBase a, MaterialBase b) {
                return Integer.compare(b.layerIndex, a.layerIndex);
            }
        });

        MaterialBase target = candidates.get(0);
        // Tapping the material that is already selected toggles the selection off instead of
        // reselecting it.
        if (canvas.selectedMaterial != null && target == canvas.selectedMaterial) {

            canvas.selectedMaterial = null;
            canvas.onSelectionCleared();
            canvas.canvasView.requestRender();
            canvas.notifySelectionChanged();
            return true;
        }

        canvas.selectedMaterial = target;
        canvas.refreshMaterial(target);
        canvas.canvasView.requestRender();
        canvas.notifySelectionChanged();
        return true;
    }

    /**
     * Vector shapes use the canvas's own geometry test. Other materials must contain the point
     * inside their rotated box and must not be transparent at that point.
     */
    private boolean hitTestMaterial(float sceneX, float sceneY, MaterialBase material) {
        if (material instanceof VectorShapeMaterial vector) {
            return canvas.hitTestVectorShape(sceneX, sceneY, vector);
        }
        return isInsideBounds(sceneX, sceneY, material) &&
                !isTransparentAt(sceneX, sceneY, material);
    }

    /**
     * Rotates the offset from the center by the negated rotation to get local coordinates, then
     * compares it against the half extents. Example: a center at (100,100) with rotation 90 and a
     * tap at (100,110) gives dx=0 and dy=10, which yields local (10,0). A zero or negative size
     * never hits.
     */
    private boolean isInsideBounds(float sceneX, float sceneY, MaterialBase material) {
        VisibleParams visibleParams = material.getVisibleParams();

        float halfW = visibleParams.width * Math.abs(visibleParams.scaleX) * 0.5f;
        float halfH = visibleParams.height * Math.abs(visibleParams.scaleY) * 0.5f;
        if (halfW <= 0f || halfH <= 0f) return false;

        float dx = sceneX - visibleParams.x;
        float dy = sceneY - visibleParams.y;
        float radians = (float) Math.toRadians(-visibleParams.rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float localX = dx * cos - dy * sin;
        float localY = dx * sin + dy * cos;
        if (Math.abs(localX) <= halfW && Math.abs(localY) <= halfH) return true;

        // Mở rộng vùng chạm cho vật thể nhỏ
        if (halfW * 2f < 40f || halfH * 2f < 40f) {
            // Example: a 10x30 material has a shortest side of 10, so extend is min(20, 15) = 15.
            // The touch box grows on both axes to 40x60.
            float extend = Math.min(20f, (40f - Math.min(halfW * 2f, halfH * 2f)) / 2f);
            return Math.abs(localX) <= halfW + extend && Math.abs(localY) <= halfH + extend;
        }
        return false;
    }

    /**
     * Layer alpha of 0.01 or less counts as transparent for every material type; a null visible
     * params counts as fully opaque.
     */
    private boolean isTransparentAt(float sceneX, float sceneY, MaterialBase material) {
        VisibleParams visibleParams = material.getVisibleParams();
        float effectiveAlpha = visibleParams != null ? visibleParams.alpha : 1f;
        if (effectiveAlpha <= 0.01f) return true;

        // Text, brush and color materials are treated as solid everywhere inside their bounds, as
        // are any types not tested below.
        if (material instanceof TextMaterial || material instanceof BrushMaterial || material instanceof ColorMaterial) {
            return false;
        }

        if (material instanceof ImageMaterial imageMaterial) {
            Bitmap bitmap = imageMaterial.getBitmap();
            // A missing or recycled bitmap, or a point outside the image, counts as opaque, so the
            // tap still selects the material.
            if (bitmap == null || bitmap.isRecycled()) return false;

            android.graphics.PointF uv = toImageUv(sceneX, sceneY, imageMaterial);
            if (uv == null) return false;

            // Pixel alpha is multiplied by layer alpha. Example: a pixel of 51/255 = 0.2 on a
            // layer at 0.04 gives 0.008, so the point is transparent.
            float sampledAlpha = sampleAlpha(bitmap, uv.x, uv.y);
            return sampledAlpha * effectiveAlpha <= 0.01f;
        }

        return false;
    }

    /**
     * Nearest-neighbour lookup of a pixel's alpha in 0..1. Non-finite coordinates, an empty bitmap
     * or a failing getPixel all return 1, which means opaque.
     */
    private float sampleAlpha(Bitmap bitmap, float u, float v) {
        if (!Float.isFinite(u) || !Float.isFinite(v)) return 1f;

        // UVs produced by the crop mapping can fall outside 0..1, so they are clamped to the edge
        // pixels. Example: with a width of 100, u=0.5 gives round(49.5) = column 50.
        u = Math.max(0f, Math.min(1f, u));
        v = Math.max(0f, Math.min(1f, v));

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return 1f;

        int pixelX = Math.max(0, Math.min(bitmapWidth - 1, Math.round(u * (bitmapWidth - 1))));
        int pixelY = Math.max(0, Math.min(bitmapHeight - 1, Math.round(v * (bitmapHeight - 1))));

        try {
            int pixel = bitmap.getPixel(pixelX, pixelY);
            return Color.alpha(pixel) / 255f;
        } catch (Throwable t) {

            return 1f;
        }
    }

    /**
     * Maps a board point to normalized bitmap coordinates, or returns null when the material has
     * no size or the point lies outside its displayed box. The steps are: the local frame, then
     * 0..1 with v flipped so positive local y moves toward the top row, then undoing the flips,
     * then the crop window, then the crop rotation.
     */
    private PointF toImageUv(float sceneX, float sceneY, ImageMaterial material) {
        VisibleParams visibleParams = material.getVisibleParams();

        float displayW = visibleParams.width * Math.abs(visibleParams.scaleX);
        float displayH = visibleParams.height * Math.abs(visibleParams.scaleY);

        if (displayW <= 0f || displayH <= 0f) return null;

        float dx = sceneX - visibleParams.x;
        float dy = sceneY - visibleParams.y;
        float radians = (float) Math.toRadians(-visibleParams.rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float localX = dx * cos - dy * sin;
        float localY = dx * sin + dy * cos;

        if (Math.abs(localX) > displayW * 0.5f || Math.abs(localY) > displayH * 0.5f) return null;

        float u = localX / displayW + 0.5f;
        float v = 0.5f - localY / displayH;

        // The < comparison binds before ^, so a flag combined with a negative scale cancels out.
        // For example, hFlip true with scaleX -1 leaves u unflipped.
        boolean flipU = visibleParams.hFlip ^ visibleParams.scaleX < 0f;
        boolean flipV = visibleParams.vFlip ^ visibleParams.scaleY < 0f;
        if (flipU) u = 1f - u;
        if (flipV) v = 1f - v;

        CropParams crop = material.getCropParams();
        if (crop != null) {
            // Moves u and v into the crop window. Example: with crop x 0.25 and width 0.5, u=0.5
            // becomes 0.5 and u=0 becomes 0.25.
            u = crop.x + u * crop.width;
            v = crop.y + v * crop.height;
            // Xoay theo góc cắt, có tính tỉ lệ khung ảnh
            if (Math.abs(crop.rotation) > 1e-6f) {
                Bitmap bitmap = material.getBitmap();
                float bitmapAspect = 1f;
                if (bitmap != null && !bitmap.isRecycled() && bitmap.getHeight() > 0) {
                    bitmapAspect = (float) bitmap.getWidth() / bitmap.getHeight();
                }
                // Scales du by the bitmap aspect so the rotation happens in pixel proportions,
                // then divides it back out. Example: with aspect 2, du=0.1, dv=0 and a rotation of
                // pi/2, the point becomes du=0 and dv=0.2. crop.rotation goes straight to
                // Math.cos, so it is treated as radians.
                float roundedAspect = Math.max(bitmapAspect, 1e-6f);
                float centerU = crop.x + crop.width * 0.5f;
                float centerV = crop.y + crop.height * 0.5f;
                float du = u - centerU;
                float dv = v - centerV;
                float cropCos = (float) Math.cos(crop.rotation);
                float cropSin = (float) Math.sin(crop.rotation);
                float roundU = du * roundedAspect;
                float roundV = dv;
                float unrotatedRoundU = roundU * cropCos - roundV * cropSin;
                float unrotatedV = roundU * cropSin + roundV * cropCos;
                u = centerU + unrotatedRoundU / roundedAspect;
                v = centerV + unrotatedV;
            }
        }

        return new PointF(u, v);
    }

    /**
     * Single-finger drag. When gestures are delegated, the delegate gets the first chance, and a
     * true result ends handling here.
     */
    private void handleScroll(float scrollX, float scrollY) {
        if (canvas.isDrawingMode()) return;
        if (canvas.delegateGestures) {
            android.view.MotionEvent e2 = getCurrentEvent();
            if (canvas.getGestureDelegate().onScroll(scrollX, scrollY, e2)) {
                return;
            }
        }

        // With no selection the drag pans the canvas, but only when zoom is above 1 and no pinch
        // zoom is running; the distances are negated for panBy.
        if (canvas.selectedMaterial == null) {
            if (canvas.popup.isShowing()) canvas.dismissPopup();
            if (canvas.zoomController.isZooming()) return;
            float tentativeZoom = canvas.zoomController.getZoom();
            if (tentativeZoom <= 1f) return;
            canvas.panBy(-scrollX, -scrollY);
            return;
        }

        // A locked or hidden selection ignores the drag, and the canvas does not pan in that case
        // either.
        if (canvas.selectedMaterial.isLocked() || !canvas.selectedMaterial.isVisible()) return;
        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }
        // While scaling or rotating, translation comes only from the pivot math, so single-finger
        // scrolls are dropped.
        if (scaleStarted || rotationStarted) return;

        // First scroll of a drag: captures the anchor and resets the snap guides so earlier snaps
        // do not carry over.
        if (dragAnchor == null) {
            dragAnchor = new PointF(canvas.selectedMaterial.getVisibleParams().x, canvas.selectedMaterial.getVisibleParams().y);
            totalDragX = 0f;
            totalDragY = 0f;
            canvas.snapOverlay.getGuideConfig().resetGuides();
        }

        totalDragX += scrollX;
        totalDragY += scrollY;

        // Converts screen pixels to board units with 1 / canvas scale; X subtracts and Y adds the
        // totals. Example: with canvas scale 2 and totals (-40, 10), the center becomes the anchor
        // plus (20, 5).
        float cs = canvas.getCanvasScale();
        float sceneScale = 1f / cs;
        float newX = dragAnchor.x - (totalDragX * sceneScale);
        float newY = dragAnchor.y + (totalDragY * sceneScale);

        PointF rawCenter = new PointF(newX, newY);

        // With no snap item the raw position is applied and the guides are cleared with an empty
        // list.
        SnapEngine.SnapItem targetItem = canvas.snapOverlay.buildSnapItem(canvas.selectedMaterial);
        if (targetItem == null) {
            float beforeVisibleX = canvas.selectedMaterial.getVisibleParams().x;
            float beforeVisibleY = canvas.selectedMaterial.getVisibleParams().y;
            canvas.selectedMaterial.getVisibleParams().x = newX;
            canvas.selectedMaterial.getVisibleParams().y = newY;
            // Moves the vector editor's anchors by the same delta so its handles stay on the
            // shape.
            if (canvas.selectedMaterial instanceof VectorShapeMaterial vectorShape) {
                float dvx = canvas.selectedMaterial.getVisibleParams().x - beforeVisibleX;
                float dvy = canvas.selectedMaterial.getVisibleParams().y - beforeVisibleY;
                canvas.vectorEditor.translateAnchors(vectorShape, dvx, dvy);
            }
            canvas.snapOverlay.showSnapGuides(Collections.emptyList());
        } else {
            // Snaps the raw center against the other materials and the board size; the result
            // decides the position, whether haptics tick and which guides are shown.
            List candidates = canvas.snapOverlay.collectSnapTargets(canvas.selectedMaterial);
            float boardWidth = canvas.getDrawBoardWidth();
            float boardHeight = canvas.getDrawBoardHeight();
            SnapEngine.MoveResult result = canvas.snapOverlay.getGuideConfig().snapMove(targetItem, rawCenter, candidates, boardWidth, boardHeight, sceneScale);
            float beforeVisibleX = canvas.selectedMaterial.getVisibleParams().x;
            float beforeVisibleY = canvas.selectedMaterial.getVisibleParams().y;
            canvas.selectedMaterial.getVisibleParams().x = result.point.x;
            canvas.selectedMaterial.getVisibleParams().y = result.point.y;
            if (canvas.selectedMaterial instanceof VectorShapeMaterial vectorShape) {
                float dvx = canvas.selectedMaterial.getVisibleParams().x - beforeVisibleX;
                float dvy = canvas.selectedMaterial.getVisibleParams().y - beforeVisibleY;
                canvas.vectorEditor.translateAnchors(vectorShape, dvx, dvy);
            }
            if (result.snappedX || result.snappedY) {
                HapticHelper.getInstance().tick();
            }
            canvas.snapOverlay.showSnapGuides(result.guides);
        }
        // Lets the canvas react to the new params, then redraws.
        canvas.onMaterialTransformed();
        canvas.canvasView.requestRender();
    }

    /**
     * Incremental pinch. In drawing mode it cancels the running stroke and only zooms the canvas:
     * the zoom is the start zoom times the accumulated scale, e.g. 1.5 × 1.2 = 1.8, anchored at
     * the pinch center.
     */
    private void handleScale(float scale, float centerX, float centerY) {
        if (canvas.isDrawingMode()) {
            canvas.cancelStroke();
            if (!Float.isFinite(scale) || scale <= 0f) return;
            if (!canvas.zoomController.isZooming()) {
                canvas.beginZoom(centerX, centerY);
            }
            canvas.zoomController.accumulateScale(scale);
            float tv = canvas.zoomController.getStartZoom() * canvas.zoomController.getAccumulatedScale();
            canvas.zoomTo(tv, centerX, centerY);
            return;
        }
        // Delegation is checked only after drawing mode, so drawing-mode pinches never reach the
        // delegate.
        if (canvas.delegateGestures && canvas.getGestureDelegate().onScale(scale, centerX, centerY, getCurrentEvent())) {
            return;
        }
        if (!Float.isFinite(scale) || scale <= 0f) return;
        // With no editable selection the pinch zooms the canvas the same way as in drawing mode.
        if (canvas.selectedMaterial == null || canvas.selectedMaterial.isLocked() || !canvas.selectedMaterial.isVisible()) {
            if (canvas.popup.isShowing()) canvas.dismissPopup();
            if (!canvas.zoomController.isZooming()) {
                canvas.beginZoom(centerX, centerY);
            }
            canvas.zoomController.accumulateScale(scale);
            float tv = canvas.zoomController.getStartZoom() * canvas.zoomController.getAccumulatedScale();
            canvas.zoomTo(tv, centerX, centerY);
            return;
        }

        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }

        boolean vectorScale = canvas.selectedMaterial instanceof VectorShapeMaterial;

        // Falls back to the board center when the detector reports a non-finite focus point.
        float sfx = centerX;
        float sfy = centerY;
        if (!Float.isFinite(centerX) || !Float.isFinite(centerY)) {
            sfx = canvas.getBoardCenterX();
            sfy = canvas.getBoardCenterY();
        }
        PointF pivotScreen = canvas.screenToBoard(sfx, sfy);
        pivot.set(pivotScreen.x, pivotScreen.y);

        // First scale event: records the start scales and size, resets size snapping and stores
        // the pivot in local unscaled coordinates. A zero or non-finite scale is divided as 1 to
        // avoid infinities.
        if (!scaleStarted) {
            scaleStarted = true;
            scaleFactor = 1f;
            startScaleX = canvas.selectedMaterial.getVisibleParams().scaleX;
            startScaleY = canvas.selectedMaterial.getVisibleParams().scaleY;
            startWidth = canvas.selectedMaterial.getVisibleParams().width * Math.abs(startScaleX);
            startHeight = canvas.selectedMaterial.getVisibleParams().height * Math.abs(startScaleY);
            canvas.snapOverlay.getGuideConfig().resetSize();
            if (vectorScale) {
                canvas.beginVectorTransform(canvas.selectedMaterial);
            }

            float currentScaleX = canvas.selectedMaterial.getVisibleParams().scaleX;
            float currentScaleY = canvas.selectedMaterial.getVisibleParams().scaleY;
            float safeSx = Float.isFinite(currentScaleX) && currentScaleX != 0f ? currentScaleX : 1f;
            float safeSy = Float.isFinite(currentScaleY) && currentScaleY != 0f ? currentScaleY : 1f;
            float rot = (float) Math.toRadians(canvas.selectedMaterial.getVisibleParams().rotation);
            cosRotation = (float) Math.cos(rot);
            sinRotation = (float) Math.sin(rot);
            float dx = pivot.x - canvas.selectedMaterial.getVisibleParams().x;
            float dy = pivot.y - canvas.selectedMaterial.getVisibleParams().y;
            pivotOffset.set(
                    (cosRotation * dx + sinRotation * dy) / safeSx,
                    (-sinRotation * dx + cosRotation * dy) / safeSy
            );
        } else {

            // Later events only refresh the cached rotation, since handleRotate may have changed
            // it between scale events.
            float rot = (float) Math.toRadians(canvas.selectedMaterial.getVisibleParams().rotation);
            cosRotation = (float) Math.cos(rot);
            sinRotation = (float) Math.sin(rot);
        }

        scaleFactor *= scale;
        float newResizeScale = scaleFactor;
        SnapEngine.ResizeResult resizeResult = null;
        // Non-vector materials let snapResize replace the cumulative scale, for example with one
        // that matches another material's size.
        if (!vectorScale) {
            float cs = canvas.getCanvasScale();
            List candidates = canvas.snapOverlay.collectSnapTargets(canvas.selectedMaterial);
            resizeResult = canvas.snapOverlay.getGuideConfig().snapResize(startWidth, startHeight, scaleFactor, candidates,
                    canvas.getDrawBoardWidth(), canvas.getDrawBoardHeight(), cs);
            newResizeScale = resizeResult.scale;
        } else {
            canvas.snapOverlay.getGuideConfig().resetSize();
            canvas.snapOverlay.showScaleGuide(null);

            // Vector shapes skip snapping, and their scale is capped so the long side of the edit
            // bounds times the scale stays within 4096. Example: a long side of 512 caps the scale
            // at 8, so 10 becomes 8 while its sign is kept.
            android.graphics.RectF localBounds = canvas.vectorEditor.getEditBounds();
            if (localBounds != null) {
                final float MAX_VECTOR_OUTPUT_SIZE = 4096f;
                float currentVectorLongSide = Math.max(
                        Math.max(1f, localBounds.width()),
                        Math.max(1f, localBounds.height())
                );
                float maxDominantScale = MAX_VECTOR_OUTPUT_SIZE / currentVectorLongSide;
                float scaleDirection = newResizeScale >= 0f ? 1f : -1f;
                newResizeScale = Math.min(Math.abs(newResizeScale), maxDominantScale) * scaleDirection;
            }
        }
        // Keeps each axis's start sign and multiplies the magnitude. Example: a start scaleX of
        // -0.5 with a scale of 2 gives -1.
        float sx = startScaleX >= 0f ? 1f : -1f;
        float sy = startScaleY >= 0f ? 1f : -1f;
        float absStartScaleX = Math.abs(startScaleX);
        float absStartScaleY = Math.abs(startScaleY);
        float nsx = absStartScaleX * newResizeScale * sx;
        float nsy = absStartScaleY * newResizeScale * sy;

        canvas.selectedMaterial.getVisibleParams().scaleX = nsx;
        canvas.selectedMaterial.getVisibleParams().scaleY = nsy;

        // Moves the center so the pivot's local point stays under the fingers: the offset is
        // scaled, rotated, then subtracted. Example: with rotation 0, pivotOffset (10, 0) and a
        // new scaleX of 2, the center x becomes pivot.x - 20.
        float offsetX = pivotOffset.x * canvas.selectedMaterial.getVisibleParams().scaleX;
        float offsetY = pivotOffset.y * canvas.selectedMaterial.getVisibleParams().scaleY;
        float rotatedOffsetX = cosRotation * offsetX - sinRotation * offsetY;
        float rotatedOffsetY = sinRotation * offsetX + cosRotation * offsetY;
        canvas.selectedMaterial.getVisibleParams().x = pivot.x - rotatedOffsetX;
        canvas.selectedMaterial.getVisibleParams().y = pivot.y - rotatedOffsetY;
        if (!vectorScale && resizeResult != null && resizeResult.snapped) {
            HapticHelper.getInstance().tick();
        }

        if (!vectorScale) {
            canvas.snapOverlay.showScaleGuide(resizeResult);
        } else {
            canvas.snapOverlay.showScaleGuide(null);
        }
        canvas.onMaterialTransformed();
        canvas.canvasView.requestRender();
    }

    /**
     * Incremental rotation of the selected material; with no selection nothing happens, and the
     * canvas itself is never rotated.
     */
    private void handleRotate(float angleDeltaDegrees) {
        if (canvas.isDrawingMode()) return;
        if (canvas.delegateGestures && canvas.getGestureDelegate().onRotate(angleDeltaDegrees, getCurrentEvent())) {
            return;
        }
        if (canvas.selectedMaterial == null) {

            return;
        }

        if (canvas.selectedMaterial.isLocked() || !canvas.selectedMaterial.isVisible()) return;
        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }

        boolean vectorRotate = canvas.selectedMaterial instanceof VectorShapeMaterial;

        // The first rotate event resets angle snapping and starts the vector transform for vector
        // shapes.
        if (!rotationStarted) {
            rotationStarted = true;
            canvas.snapOverlay.getGuideConfig().resetAngle();
            if (vectorRotate) {
                canvas.beginVectorTransform(canvas.selectedMaterial);
            }
        }

        // The delta is subtracted from the current rotation, and non-finite results are dropped.
        float newAngle = canvas.selectedMaterial.getVisibleParams().rotation - angleDeltaDegrees;
        if (!Float.isFinite(newAngle)) return;
        float normalizedAngle = AngleUtils.normalize(newAngle);
        // Vector shapes take the normalized angle with no snapping or guide.
        if (vectorRotate) {
            canvas.selectedMaterial.getVisibleParams().rotation = normalizedAngle;
            canvas.snapOverlay.showRotationGuide(0f, false);
        } else {
            // The snap is computed on the normalized angle, but only its correction (snapped minus
            // normalized) is added to the raw angle, so the stored rotation moves by the snap
            // offset without being renormalized.
            SnapEngine.AngleResult angleResult = canvas.snapOverlay.getGuideConfig().snapAngle(normalizedAngle);
            if (angleResult != null && Float.isFinite(angleResult.angle) && Float.isFinite(normalizedAngle)) {
                newAngle = newAngle + (angleResult.angle - normalizedAngle);
            }
            canvas.selectedMaterial.getVisibleParams().rotation = newAngle;
            if (angleResult.snapped) HapticHelper.getInstance().tick();
            canvas.snapOverlay.showRotationGuide(angleResult.angle, angleResult.active);
        }
        canvas.onMaterialTransformed();
        canvas.canvasView.requestRender();
    }

    @Override
    protected void onMove(android.view.MotionEvent event) {
        // In drawing mode only single-pointer moves extend the stroke; multi-touch moves are left
        // to the pinch and pan paths.
        if (canvas.isDrawingMode()) {

            if (event.getPointerCount() == 1) {
                canvas.continueStroke(new PointF(event.getX(), event.getY()), event);
            }
            return;
        }
        // Raw moves reach the delegate only while gestures are delegated.
        if (canvas.delegateGestures) {
            canvas.getGestureDelegate().onMove(event);
        }
    }

    @Override
    protected void onPointerDown(android.view.MotionEvent event) {
        if (canvas.delegateGestures) {
            canvas.getGestureDelegate().onPointerDown(event);
        }
    }

    /**
     * Forwards the base detector's scale step to the shared pinch logic.
     */
    @Override
    protected void onScale(float scaleFactor, float centerX, float centerY) {
        handleScale(scaleFactor, centerX, centerY);
    }

    /**
     * Forwards the base detector's rotation step to the shared rotate logic.
     */
    @Override
    protected void onRotate(float angle) {
        handleRotate(angle);
    }

    /**
     * Threshold values returned to the base detector for starting rotate, scale and pan; their
     * units are set by the base class.
     */
    @Override
    protected float getRotateThreshold() { return 0.25f; }

    @Override
    protected float getScaleThreshold() { return 0.25f; }

    @Override
    protected float getPanThreshold() { return 0.3f; }

    @Override
    protected void onScroll(float distanceX, float distanceY) {
        handleScroll(distanceX, distanceY);
    }

    /**
     * Drawing mode finishes the stroke, ends pan and zoom, and resets the accumulated scale so the
     * next pinch starts from 1.
     */
    @Override
    protected void onGestureEnd() {
        if (canvas.isDrawingMode()) {
            canvas.finishStroke();
            canvas.endPan();
            canvas.endZoom();
            canvas.zoomController.setAccumulatedScale(1f);
            return;
        }
        // Outside drawing mode, the end listener is told first when gestures are delegated, then
        // all per-gesture state and snap guides are reset.
        if (canvas.delegateGestures && canvas.gestureEndListener != null) {
            canvas.gestureEndListener.onGestureEnd();
        }

        canvas.snapOverlay.clearGuides();
        dragAnchor = null;
        totalDragX = 0f;
        totalDragY = 0f;
        scaleStarted = false;
        scaleFactor = 1f;
        rotationStarted = false;
        touchedMaterial = null;
        startPosition.set(0f, 0f);
        startRotation = 0f;
        canvas.snapOverlay.getGuideConfig().resetGuides();
        canvas.snapOverlay.getGuideConfig().resetSize();
        canvas.snapOverlay.getGuideConfig().resetAngle();
        canvas.snapOverlay.refresh();
        canvas.endPan();
        canvas.endZoom();
        // Ends the vector transform for a vector selection that is being edited; otherwise, if the
        // editor is suspended, its anchors are shown again.
        if (canvas.vectorEditor.isEditing() && canvas.selectedMaterial instanceof VectorShapeMaterial vectorShape) {
            canvas.endVectorTransform(vectorShape);
        } else if (canvas.vectorEditor.isSuspended()) {
            canvas.setVectorAnchorsSuppressed(false);
        }
        canvas.refreshMaterial(canvas.selectedMaterial);
        // Pushes the board as it was at onDown only if the gesture changed it. onTransformEnd may
        // already have consumed the snapshot, which prevents a second push.
        if (canvas.boardSnapshot != null) {
            if (!canvas.getCurrentDrawBoard().equals(canvas.boardSnapshot)) {
                canvas.history.push(canvas.boardSnapshot);
            }
            canvas.boardSnapshot = null;
        }
    }

    /**
     * Start of a two-finger transform. Setting both started flags keeps single-finger scrolls out
     * while it runs.
     */
    @Override
    protected void onTransformBegin(float x, float y) {

        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }

        dragAnchor = null;
        totalDragX = 0f;
        totalDragY = 0f;
        canvas.snapOverlay.clearGuides();

        canvas.snapOverlay.getGuideConfig().resetGuides();

        canvas.snapOverlay.refresh();
        scaleStarted = true;
        rotationStarted = true;
        // With no selection, or with a locked or hidden one, touchedMaterial stays null and
        // onTransform zooms the canvas.
        if (canvas.selectedMaterial == null) {
            canvas.beginZoom(x, y);
            return;
        }

        if (canvas.selectedMaterial.isLocked()) {

            touchedMaterial = null;
            return;
        }

        if (!canvas.selectedMaterial.isVisible()) {

            touchedMaterial = null;
            return;
        }

        // Records the start scale, size, position and rotation that onTransform combines with the
        // gesture's running totals.
        touchedMaterial = canvas.selectedMaterial;
        startScaleX = touchedMaterial.getVisibleParams().scaleX;
        startScaleY = touchedMaterial.getVisibleParams().scaleY;
        startWidth = touchedMaterial.getVisibleParams().width * Math.abs(startScaleX);
        startHeight = touchedMaterial.getVisibleParams().height * Math.abs(startScaleY);
        startPosition.set(touchedMaterial.getVisibleParams().x, touchedMaterial.getVisibleParams().y);
        startRotation = touchedMaterial.getVisibleParams().rotation;
        canvas.snapOverlay.getGuideConfig().resetSize();
        canvas.snapOverlay.getGuideConfig().resetAngle();

        if (touchedMaterial instanceof VectorShapeMaterial) {
            canvas.beginVectorTransform(touchedMaterial);
        }

        // Inverse-rotates the pivot offset and divides it by the scale. Example: with rotation 90,
        // an offset of (0, 10) and scale 2, the local point is (5, 0), and onTransform maps it
        // back to (0, 10).
        PointF pivotScreen = canvas.screenToBoard(x, y);
        pivot.set(pivotScreen.x, pivotScreen.y);
        float safeSx = Float.isFinite(startScaleX) && startScaleX != 0f ? startScaleX : 1f;
        float safeSy = Float.isFinite(startScaleY) && startScaleY != 0f ? startScaleY : 1f;
        float rot = (float) Math.toRadians(startRotation);
        float cos = (float) Math.cos(rot);
        float sin = (float) Math.sin(rot);
        float dx = pivotScreen.x - startPosition.x;
        float dy = pivotScreen.y - startPosition.y;
        pivotOffset.set(
                (cos * dx + sin * dy) / safeSx,
                (-sin * dx + cos * dy) / safeSy
        );
    }

    @Override
    protected boolean onDown(android.view.MotionEvent event) {
        // Drawing mode starts a stroke at the touch point and consumes the event.
        if (canvas.isDrawingMode()) {
            canvas.startStroke(new PointF(event.getX(), event.getY()), event);
            return true;
        }
        // Clones the board before any edit so the end callbacks can push an undo entry if the
        // gesture changes it.
        if (canvas.selectedMaterial != null) canvas.boardSnapshot = canvas.getCurrentDrawBoard().clone();

        dragAnchor = null;
        totalDragX = 0f;
        totalDragY = 0f;

        canvas.snapOverlay.getGuideConfig().resetGuides();
        scaleStarted = false;
        scaleFactor = 1f;
        rotationStarted = false;
        touchedMaterial = null;
        startPosition.set(0f, 0f);
        startRotation = 0f;
        canvas.snapOverlay.getGuideConfig().resetSize();
        canvas.snapOverlay.getGuideConfig().resetAngle();
        canvas.snapOverlay.clearGuides();
        canvas.snapOverlay.refresh();
        canvas.zoomController.reset();
        // Returns true only when gestures are delegated.
        return canvas.delegateGestures;
    }

    /**
     * Clears the transform flags and hides the rotation and scale guides. With no touched material
     * it only ends a running zoom.
     */
    @Override
    protected void onTransformEnd() {
        scaleStarted = false;
        rotationStarted = false;
        scaleFactor = 1f;
        canvas.snapOverlay.getGuideConfig().resetSize();
        canvas.snapOverlay.getGuideConfig().resetAngle();
        canvas.snapOverlay.showRotationGuide(0f, false);
        canvas.snapOverlay.showScaleGuide(null);
        canvas.snapOverlay.refresh();

        if (touchedMaterial == null) {
            if (canvas.zoomController.isZooming()) {
                canvas.endZoom();
            }
            return;
        }
        // Finishes the vector transform or restores suppressed anchors, refreshes the material,
        // then pushes the onDown snapshot if the board changed.
        if (canvas.vectorEditor.isEditing() && touchedMaterial instanceof VectorShapeMaterial vectorShape) {
            canvas.endVectorTransform(vectorShape);
        } else if (canvas.vectorEditor.isSuspended()) {
            canvas.setVectorAnchorsSuppressed(false);
        }
        canvas.refreshMaterial(touchedMaterial);
        touchedMaterial = null;
        startPosition.set(0f, 0f);
        startRotation = 0f;
        if (canvas.boardSnapshot != null) {
            if (!canvas.getCurrentDrawBoard().equals(canvas.boardSnapshot)) {
                canvas.history.push(canvas.boardSnapshot);
            }
            canvas.boardSnapshot = null;
        }
    }

    /**
     * Two-finger pan. In drawing mode it cancels the stroke and pans the canvas; otherwise, after
     * the delegate, it moves an editable selection and does nothing when there is none.
     */
    @Override
    protected void onMultiTouchPan(float distanceX, float distanceY) {
        if (canvas.isDrawingMode()) {
            canvas.cancelStroke();
            canvas.panBy(-distanceX, -distanceY);
            return;
        }
        if (canvas.delegateGestures) {
            android.view.MotionEvent e2 = getCurrentEvent();
            if (canvas.getGestureDelegate().onMultiTouchPan(distanceX, distanceY, e2)) {
                return;
            }
        }
        if (canvas.selectedMaterial == null || canvas.selectedMaterial.isLocked() || !canvas.selectedMaterial.isVisible()) return;
        if (canvas.popup.isShowing()) {
            canvas.dismissPopup();
        }

        float cs = canvas.getCanvasScale();
        // Guards against dividing by a zero or non-finite canvas scale.
        if (!Float.isFinite(cs) || cs == 0f) return;
        float sceneScale = 1f / cs;

        float beforeX = canvas.selectedMaterial.getVisibleParams().x;
        float beforeY = canvas.selectedMaterial.getVisibleParams().y;
        // Same sign convention as the single-finger drag. Example: at canvas scale 2, distances
        // (10, 10) move the material by (-5, 5) board units.
        canvas.selectedMaterial.getVisibleParams().x -= distanceX * sceneScale;
        canvas.selectedMaterial.getVisibleParams().y += distanceY * sceneScale;
        if (canvas.selectedMaterial instanceof VectorShapeMaterial vectorShape) {
            float dvx = canvas.selectedMaterial.getVisibleParams().x - beforeX;
            float dvy = canvas.selectedMaterial.getVisibleParams().y - beforeY;
            canvas.vectorEditor.translateAnchors(vectorShape, dvx, dvy);
        }
        canvas.onMaterialTransformed();
        canvas.canvasView.requestRender();
    }

    /**
     * Treats scale and angle as totals since onTransformBegin. Without a touched material, the
     * zoom becomes the start zoom times that scale.
     */
    @Override
    protected void onTransform(float scale, float angle, float centerX, float centerY) {
        if (touchedMaterial == null) {
            if (!canvas.zoomController.isZooming()) {
                canvas.beginZoom(centerX, centerY);
            }
            float tv = canvas.zoomController.getStartZoom() * scale;
            canvas.zoomTo(tv, centerX, centerY);
            return;
        }

        if (touchedMaterial.isLocked() || !touchedMaterial.isVisible()) return;

        boolean vectorTransform = touchedMaterial instanceof VectorShapeMaterial;
        // The absolute angle is the start rotation plus the gesture angle, e.g. 30 + 15 gives
        // normalize(45); non-vector materials can then snap it.
        float targetAbsoluteAngle = AngleUtils.normalize(startRotation + angle);
        float snappedAngle = targetAbsoluteAngle;
        SnapEngine.AngleResult angleResult = null;
        if (!vectorTransform) {
            angleResult = canvas.snapOverlay.getGuideConfig().snapAngle(targetAbsoluteAngle);
            if (angleResult != null && Float.isFinite(angleResult.angle)) {
                snappedAngle = angleResult.angle;
            }
            canvas.snapOverlay.showRotationGuide(snappedAngle, angleResult != null && angleResult.active);
            if (angleResult != null && angleResult.snapped) {
                HapticHelper.getInstance().tick();
            }
        } else {
            canvas.snapOverlay.showRotationGuide(0f, false);
        }
        // An almost-zero gesture angle hides the rotation guide, so a pure pinch shows none.
        if (Math.abs(angle) < 0.0001f) {
            canvas.snapOverlay.showRotationGuide(0f, false);
        }

        // Scale snapping and the vector cap work as in handleScale, but they apply to the total
        // gesture scale.
        float targetScale = scale;
        SnapEngine.ResizeResult resizeResult = null;
        if (!vectorTransform) {
            float cs = canvas.getCanvasScale();
            List candidates = canvas.snapOverlay.collectSnapTargets(touchedMaterial);
            resizeResult = canvas.snapOverlay.getGuideConfig().snapResize(startWidth, startHeight, scale, candidates,
                    canvas.getDrawBoardWidth(), canvas.getDrawBoardHeight(), cs);
            targetScale = resizeResult.scale;
        } else {
            canvas.snapOverlay.getGuideConfig().resetSize();
            canvas.snapOverlay.showScaleGuide(null);

            android.graphics.RectF localBounds = canvas.vectorEditor.getEditBounds();
            if (localBounds != null) {
                final float MAX_VECTOR_OUTPUT_SIZE = 4096f;
                float currentVectorLongSide = Math.max(
                        Math.max(1f, localBounds.width()),
                        Math.max(1f, localBounds.height())
                );
                float maxDominantScale = MAX_VECTOR_OUTPUT_SIZE / currentVectorLongSide;
                float scaleDirection = targetScale >= 0f ? 1f : -1f;
                targetScale = Math.min(Math.abs(targetScale), maxDominantScale) * scaleDirection;
            }
        }
        float sx = startScaleX >= 0f ? 1f : -1f;
        float sy = startScaleY >= 0f ? 1f : -1f;
        float absStartScaleX = Math.abs(startScaleX);
        float absStartScaleY = Math.abs(startScaleY);
        float nsx = absStartScaleX * targetScale * sx;
        float nsy = absStartScaleY * targetScale * sy;

        // The pivot is re-read from the current finger center, so the material follows the fingers
        // while the same local point stays under them at the snapped angle.
        PointF pivotScreen = canvas.screenToBoard(centerX, centerY);
        pivot.set(pivotScreen.x, pivotScreen.y);
        double rotationRadians = (float) Math.toRadians(snappedAngle);
        float cos = (float) Math.cos(rotationRadians);
        float sin = (float) Math.sin(rotationRadians);
        float offsetX = pivotOffset.x * nsx;
        float offsetY = pivotOffset.y * nsy;
        touchedMaterial.getVisibleParams().x = pivotScreen.x - (cos * offsetX - sin * offsetY);
        touchedMaterial.getVisibleParams().y = pivotScreen.y - (sin * offsetX + cos * offsetY);
        touchedMaterial.getVisibleParams().scaleX = nsx;
        touchedMaterial.getVisibleParams().scaleY = nsy;
        touchedMaterial.getVisibleParams().rotation = snappedAngle;
        if (!vectorTransform && resizeResult != null && resizeResult.snapped) {
            HapticHelper.getInstance().tick();
        }
        if (!vectorTransform) {
            canvas.snapOverlay.showScaleGuide(resizeResult);
        } else {
            canvas.snapOverlay.showScaleGuide(null);
        }
        canvas.onMaterialTransformed();
        canvas.canvasView.requestRender();
    }
}
