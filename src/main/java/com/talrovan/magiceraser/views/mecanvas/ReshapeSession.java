package com.talrovan.magiceraser.views.mecanvas;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.reshape.ReshapeStrokes;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.data.models.params.VisibleParams;

/**
 * The reshape tool on the canvas: finger drags on the image layer become push or restore strokes of its
 * ReshapeParams; in swell and twirl modes a drag sets the anchor and the amount sliders build one
 * pending anchor stroke there, shown as a preview until it is committed. Points are in the layer's unit
 * square (0..1, y down); the brush size is in view pixels.
 */
final class ReshapeSession implements MECanvas.GestureDelegate {
    private final MECanvas canvas;
    ImageMaterial material;
    ReshapeParams startParams;
    float brushSize = 60f;
    float pushStrength;
    float restoreStrength;
    float anchorStrength;
    ReshapeMode mode = ReshapeMode.PUSH;
    PointF anchor;
    float swellAmount;
    float twirlAmount;
    private ReshapeStroke pendingAnchor;

    ReshapeSession(MECanvas canvas) {
        this.canvas = canvas;
    }

    void begin(ImageMaterial m) {
        material = m;
        startParams = m.getReshapeParams().clone();
        pendingAnchor = null;
    }

    boolean hasChanges() {
        return material != null && (pendingAnchor != null || !material.getReshapeParams().equals(startParams));
    }

    private PointF toUnit(float x, float y) {
        PointF b = canvas.screenToBoard(x, y);
        VisibleParams v = material.getVisibleParams();
        float w = v.width * Math.abs(v.scaleX);
        float h = v.height * Math.abs(v.scaleY);
        return new PointF((b.x - (v.x - w / 2f)) / w, ((v.y + h / 2f) - b.y) / h);
    }

    /** The brush size as a fraction of the layer's width on screen. */
    private float unitSize() {
        VisibleParams v = material.getVisibleParams();
        return brushSize / Math.max(1f, v.width * Math.abs(v.scaleX) * canvas.getCanvasScale());
    }

    private boolean isAnchorMode() {
        return mode == ReshapeMode.SWELL || mode == ReshapeMode.TWIRL || mode == ReshapeMode.BLOAT || mode == ReshapeMode.PINCH;
    }

    private void append(ReshapeStroke stroke) {
        if (stroke == null) return;
        material.getReshapeParams().append(stroke);
        canvas.onReshapeMaterialChanged(material);
    }

    @Override
    public void onPointerDown(MotionEvent event) {
    }

    /** A drag step: from the previous finger point (current + distance) to the current one. */
    @Override
    public boolean onScroll(float distanceX, float distanceY, MotionEvent event) {
        if (material == null) return false;
        PointF from = toUnit(event.getX() + distanceX, event.getY() + distanceY);
        PointF current = toUnit(event.getX(), event.getY());
        if (isAnchorMode()) {
            if (anchor == null || pendingAnchor == null) {
                anchor = current;
                canvas.onReshapeAnchorReset();
            }
            return true;
        }
        append(mode == ReshapeMode.RESTORE
                ? ReshapeStrokes.createRestoreStroke(current, unitSize(), restoreStrength)
                : ReshapeStrokes.createMoveStroke(from, current, unitSize(), pushStrength));
        return true;
    }

    @Override
    public boolean onScale(float scale, float centerX, float centerY, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onRotate(float deltaDegrees, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMultiTouchPan(float distanceX, float distanceY, MotionEvent event) {
        return false;
    }

    @Override
    public void onMove(MotionEvent event) {
    }

    /** Rebuilds the pending anchor stroke from the current amount, shown as a preview. */
    void updateAnchor() {
        if (material == null || anchor == null) return;
        float amount = mode == ReshapeMode.TWIRL ? twirlAmount : swellAmount;
        pendingAnchor = amount == 0f ? null : mode == ReshapeMode.TWIRL
                ? ReshapeStrokes.createTwirlStroke(anchor, unitSize(), Math.signum(amount), Math.abs(amount) * anchorStrength)
                : ReshapeStrokes.createSwellStroke(anchor, unitSize(), Math.signum(amount), Math.abs(amount) * anchorStrength);
        material.getReshapeParams().previewStrokes.clear();
        if (pendingAnchor != null) material.getReshapeParams().previewStrokes.add(pendingAnchor);
        canvas.onReshapeMaterialChanged(material);
    }

    void commitAnchor() {
        if (material == null) return;
        material.getReshapeParams().previewStrokes.clear();
        ReshapeStroke stroke = pendingAnchor;
        pendingAnchor = null;
        swellAmount = 0f;
        twirlAmount = 0f;
        append(stroke);
    }

    void resetAnchor() {
        if (material != null) material.getReshapeParams().previewStrokes.clear();
        pendingAnchor = null;
        swellAmount = 0f;
        twirlAmount = 0f;
    }

    void end() {
        resetAnchor();
        material = null;
    }
}
