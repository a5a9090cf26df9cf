/*
 * Models a drawing layer as a list of recorded strokes plus a stored pixel snapshot, on top of
 * ImageMaterial. Each stroke carries the full brush settings it was drawn with. addStroke appends
 * a stroke and raises strokesRenderDirty. clone copies every stroke and point, so undo snapshots
 * share no mutable stroke data. equals and hashCode chain through ImageMaterial and MaterialBase
 * to this class's fields.
 */
package com.talrovan.magiceraser.data.models.materials;

import android.graphics.RectF;

import com.talrovan.magiceraser.data.models.Values;

import java.util.ArrayList;
import java.util.List;

/** A drawing layer: the strokes drawn on it (replayable) and the PNG snapshot of its pixels. */
public class BrushMaterial extends ImageMaterial {

    public enum BrushStrokeRenderMode { STAMP, STROKE }

    public enum BrushTool { PEN, PENCIL, MARKER, ERASER }

    /** A stroke sample in brush-canvas pixels. */
    public static class PointF {
        public float x;
        public float y;

        public PointF() {}

        public PointF(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            // Compares x and y as boxed Floats, so NaN equals NaN while 0.0f and -0.0f differ.
            return o instanceof PointF && Values.fieldsEqual(PointF.class, this, o);
        }

        @Override
        public int hashCode() {
            return Values.fieldsHash(PointF.class, this);
        }
    }

    /** One recorded stroke with the brush settings it was drawn with. */
    public static class BrushStroke implements Cloneable {
        public List<PointF> points = new ArrayList<>();
        public List<Float> pressures = new ArrayList<>();
        public BrushStrokeRenderMode renderMode = BrushStrokeRenderMode.STROKE;
        public BrushTool tool = BrushTool.PEN;
        public float width = 1f;
        public float minWidth;
        public float opacity = 1f;
        public int color = 0xFF000000;
        public float spacing;
        public float jitter;
        public float spreadMin;
        public float spreadMax;
        public boolean randomScaleEnabled;
        public float randomScaleMin = 1f;
        public float randomScaleMax = 1f;
        public float dashLength;
        public boolean followsStroke = true;
        public boolean forceUpright;
        public boolean randomRotation;
        public boolean usesTint;
        public List<String> stampAssetNames;
        public boolean outlineEnabled;
        public float outlineSize;
        public float outlineBlur;
        public float outlineSmooth;
        public int outlineColor;
        public int outlineType;

        @Override
        public BrushStroke clone() {
            try {
                // After the shallow copy, the mutable lists are rebuilt, and each PointF is copied
                // because its fields are public and writable.
                BrushStroke copy = (BrushStroke) super.clone();
                copy.points = new ArrayList<>();
                for (PointF p : points) copy.points.add(new PointF(p.x, p.y));
                copy.pressures = new ArrayList<>(pressures);
                // A null list of asset names stays null in the copy rather than becoming empty.
                copy.stampAssetNames = stampAssetNames != null ? new ArrayList<>(stampAssetNames) : null;
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BrushStroke && Values.fieldsEqual(BrushStroke.class, this, o);
        }

        @Override
        public int hashCode() {
            return Values.fieldsHash(BrushStroke.class, this);
        }
    }

    public float brushRenderScale = 1f;
    public float brushCanvasWidth;
    public float brushCanvasHeight;
    public boolean isDrawingLayer = true;
    public boolean isFlattened;
    /**
     * Compared by content through deepEquals and hashed by content. clone keeps the same array
     * reference, so the bytes must be replaced, never written in place.
     */
    public byte[] brushImageData;
    public boolean strokesRenderDirty;
    public RectF brushDrawBounds = new RectF();
    public List<BrushStroke> strokes = new ArrayList<>();

    /**
     * Goes through this method, not strokes.add, so the dirty flag tells the renderer that the
     * strokes no longer match the drawn output.
     */
    public void addStroke(BrushStroke stroke) {
        strokes.add(stroke);
        strokesRenderDirty = true;
    }

    @Override
    public BrushMaterial clone() {
        BrushMaterial copy = (BrushMaterial) super.clone();
        // RectF is mutable, so the copy gets its own bounds object.
        copy.brushDrawBounds = new RectF(brushDrawBounds);
        copy.strokes = new ArrayList<>();
        for (BrushStroke s : strokes) copy.strokes.add(s.clone());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Runs after ImageMaterial's and MaterialBase's checks, adding every field declared here,
        // including the stroke list, which is compared stroke by stroke.
        return super.equals(o) && Values.fieldsEqual(BrushMaterial.class, this, o);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Values.fieldsHash(BrushMaterial.class, this);
    }
}
