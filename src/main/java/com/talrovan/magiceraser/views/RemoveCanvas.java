/*
 * Extends the doodle canvas with a linear history of photo-and-mask snapshots. Each finished
 * stroke, new photo and applied result pushes a State, and undo/redo move an index through that
 * list. Each State carries the photo's id, so undo also brings back the id that goes with that
 * photo. Compare mode draws the first photo with an empty mask and blocks touch. A detect tap
 * inside the photo is passed on as a one-point region.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "remove object" canvas: DoodleCanvas's photo, mask and tools, with the uploaded image's id, an undo/redo
 * history of photo and mask, hold-to-compare, a brush preview and detect taps handed on as regions.
 */
public class RemoveCanvas extends DoodleCanvas {

    public enum Tool {BRUSH, LASSO, DETECT, DESELECT}

    public interface DrawListener {
        void onDrawn();
    }

    public interface DetectListener {
        void onDetected(List regions);
    }

    /**
     * A snapshot in history: image is shared by reference with the canvas, mask is a private copy,
     * and imageId can be filled in later by setImageId.
     */
    private static final class State {
        final Bitmap image;
        final Bitmap mask;
        String imageId;

        State(Bitmap image, Bitmap mask, String imageId) {
            this.image = image;
            this.mask = mask;
            this.imageId = imageId;
        }
    }

    private final List<State> history = new ArrayList<>();
    private int historyIndex = -1;
    private String imageId;
    /**
     * An all-clear mask of the photo's size. It is used to tell whether anything is marked, and it
     * is drawn in compare mode.
     */
    private Bitmap emptyMask;
    private DrawListener onDrawnListener;
    private DetectListener detectListener;
    private boolean compareMode;
    private boolean sizeAdjusting;
    private boolean selectionShown;
    private int brushSizeInt;
    private float previewRadius;
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RemoveCanvas(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeWidth(3);
        previewPaint.setColor(0xFFFFFFFF);
        super.setOnDrawListener(new DoodleCanvas.DrawListener() {
            @Override
            public void onDrawEnd(Bitmap mask) {
                // Each finished stroke becomes one undo step before the listener is called, so the
                // new step is already recorded when onDrawn runs.
                recordHistory();
                if (onDrawnListener != null) onDrawnListener.onDrawn();
            }
        });
        setOnSmartSelectListener(new DoodleCanvas.SmartSelectListener() {
            @Override
            public void onSmartSelect(int x, int y) {
                // Taps outside the photo are dropped: for a 1000 x 800 photo, x must be 0 to 999
                // and y 0 to 799.
                if (detectListener == null || x < 0 || y < 0
                        || x >= imageBitmap.getWidth() || y >= imageBitmap.getHeight()) return;
                detectListener.onDetected(Collections.singletonList(new Point(x, y)));
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new photo resets everything: fresh mask buffers, a matching empty mask, no id, and a
        // history whose single State is the unmarked photo.
        createMaskBuffers();
        emptyMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
        history.clear();
        historyIndex = -1;
        imageId = null;
        recordHistory();
    }

    public String getImageId() {
        return imageId;
    }

    /** The id belongs to the photo now shown, in every history step that shows the same photo. */
    public void setImageId(String id) {
        imageId = id;
        for (State state : history) {
            // Bitmaps are compared by identity, so only States holding this exact bitmap take the
            // id; other photos keep theirs.
            if (state.image == imageBitmap) state.imageId = id;
        }
    }

    public void applyResult(String id, Bitmap bitmap) {
        imageBitmap = bitmap;
        imageId = id;
        // The result replaces the photo with a blank mask and is recorded as a new step, so undo
        // returns to the earlier photo and its marks.
        setMaskBitmap(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8));
        recordHistory();
        invalidate();
    }

    public void setMode(Tool tool) {
        setMode(tool.ordinal());
    }

    public void setOnDrawListener(DrawListener listener) {
        onDrawnListener = listener;
    }

    public void setOnDetectListener(DetectListener listener) {
        detectListener = listener;
    }

    public void recordHistory() {
        while (history.size() > historyIndex + 1) history.remove(history.size() - 1);
        // The mask is copied because the canvas keeps drawing into maskBitmap; a shared mask would
        // change every stored step.
        history.add(new State(imageBitmap, Bitmap.createBitmap(maskBitmap), imageId));
        historyIndex = history.size() - 1;
    }

    public boolean canUndo() {
        return historyIndex > 0;
    }

    public boolean canRedo() {
        return historyIndex < history.size() - 1;
    }

    public void undo() {
        if (canUndo()) restore(history.get(--historyIndex));
    }

    public void redo() {
        if (canRedo()) restore(history.get(++historyIndex));
    }

    private void restore(State state) {
        imageBitmap = state.image;
        imageId = state.imageId;
        // Restoring hands the canvas a copy, so later strokes leave the stored mask untouched.
        setMaskBitmap(Bitmap.createBitmap(state.mask));
        invalidate();
    }

    /** Nothing is marked for removal. */
    public boolean isAtBaseState() {
        return maskBitmap == null || maskBitmap.sameAs(emptyMask);
    }

    /** The photo differs from the one that was opened. */
    public boolean hasEdits() {
        // Photos are compared by reference, so applying a result and then undoing back to the
        // first photo counts as no edit.
        return !history.isEmpty() && imageBitmap != history.get(0).image;
    }

    /** There is something to compare: a mark or a changed photo. */
    public boolean hasMask() {
        return hasEdits() || !isAtBaseState();
    }

    /** Holding compare shows the opened photo with no marks; releasing shows the current state. */
    public void setCompareMode(boolean compare) {
        compareMode = compare;
        invalidate();
    }

    /** Brush width from the size control (0-100), relative to an 800 px wide photo. */
    public void setBrushSize(int size) {
        // For a 1600 px wide photo, size 50 gives 1600 * 50 / 800 = 100 px; the width is never
        // under 1 px.
        if (imageBitmap != null) setStrokeWidth(Math.max(1f, imageBitmap.getWidth() * size / 800f));
    }

    public void setBrushSizeInt(int size) {
        brushSizeInt = size;
    }

    /** The brush radius on screen. */
    public float getBrushRadius() {
        return strokePaint.getStrokeWidth() / 2f * fitScale * zoomFactor;
    }

    public void refreshBrushPreview(float radius) {
        previewRadius = radius;
        invalidate();
    }

    public void setSizeAdjusting(boolean adjusting) {
        sizeAdjusting = adjusting;
        invalidate();
    }

    public void showSelection() {
        selectionShown = true;
        invalidate();
    }

    public void hideSelection() {
        selectionShown = false;
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (imageBitmap != null) super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (imageBitmap == null) return;
        // The fields are swapped only for the parent's draw and put back at once, so the real
        // photo and mask stay in place for touches and history.
        if (compareMode && !history.isEmpty()) {
            Bitmap image = imageBitmap;
            Bitmap mask = maskBitmap;
            imageBitmap = history.get(0).image;
            maskBitmap = emptyMask;
            super.onDraw(canvas);
            imageBitmap = image;
            maskBitmap = mask;
        } else {
            super.onDraw(canvas);
        }
        if (selectionShown) {
            canvas.drawRect(dashedPaint.getStrokeWidth(), dashedPaint.getStrokeWidth(),
                    getWidth() - dashedPaint.getStrokeWidth(), getHeight() - dashedPaint.getStrokeWidth(), dashedPaint);
        }
        if (sizeAdjusting) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, previewRadius, previewPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true in compare mode consumes the gesture without drawing, so no stroke
        // reaches the mask while the opened photo is shown.
        if (imageBitmap == null || compareMode) return true;
        return super.onTouchEvent(event);
    }
}
