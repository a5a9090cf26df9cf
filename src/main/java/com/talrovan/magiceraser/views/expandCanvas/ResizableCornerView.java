/*
 * Draws a crop-style frame inset from the view's edges by ExpandCanvas.INITIAL_OFFSET: a border, a
 * 3x3 guide grid, corner circles and, while showMidHandles is true, bar handles at the middle of
 * each edge. The getActual* getters and float setters convert between the view's bounds and that
 * inner border, so callers place the frame by its visible edges. setScale resizes handles and
 * strokes together and redraws.
 */
package com.talrovan.magiceraser.views.expandCanvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.talrovan.magiceraser.R;

public class ResizableCornerView extends View {
    public Paint borderPaint;
    public Paint handlePaint;
    public Paint gridPaint;

    public float cornerRadius = ExpandCanvas.CIRCLE_RADIUS;
    public boolean showMidHandles = true;

    public ResizableCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint = new Paint();
        borderPaint.setColor(0xFFF74041);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ExpandCanvas.BORDER_WIDTH);

        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(ExpandCanvas.BORDER_WIDTH);

        handlePaint = new Paint();
        handlePaint.setColor(getResources().getColor(R.color.primary));
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the inner border edge in parent coordinates, which is the view bound moved inward by
     * INITIAL_OFFSET.
     */
    public int getActualBottom() {
        return super.getBottom() - ExpandCanvas.INITIAL_OFFSET;
    }

    public int getActualLeft() {
        return super.getLeft() + ExpandCanvas.INITIAL_OFFSET;
    }

    public int getActualRight() {
        return super.getRight() - ExpandCanvas.INITIAL_OFFSET;
    }

    public int getActualTop() {
        return super.getTop() + ExpandCanvas.INITIAL_OFFSET;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Coordinates are local to the view, so the same inset applies on every side; for example,
        // width 300 and offset 20 give left 20 and right 280.
        int left = ExpandCanvas.INITIAL_OFFSET;
        int top = ExpandCanvas.INITIAL_OFFSET;
        int right = getWidth() - ExpandCanvas.INITIAL_OFFSET;
        int bottom = getHeight() - ExpandCanvas.INITIAL_OFFSET;

        int gridRight = getWidth() - ExpandCanvas.INITIAL_OFFSET;
        int gridBottom = getHeight() - ExpandCanvas.INITIAL_OFFSET;
        // Splitting the inner span into thirds gives two lines per axis; with the 260 span above,
        // the vertical lines fall at about 106.67 and 193.33.
        float cellWidth = (float) (gridRight - left) / 3;
        float cellHeight = (float) (gridBottom - top) / 3;

        for (int i = 1; i < 3; i++) {
            float y = top + i * cellHeight;
            canvas.drawLine(left, y, gridRight, y, gridPaint);

        }

        for (int i = 1; i < 3; i++) {
            float x = left + i * cellWidth;
            canvas.drawLine(x, top, x, gridBottom, gridPaint);
        }

        canvas.drawRect(new Rect(left, top, right, bottom), borderPaint);


        canvas.drawCircle(left, top, cornerRadius, handlePaint);
        // Because left equals INITIAL_OFFSET, getWidth() - left is the right border edge, so each
        // circle is centered on a border corner.
        canvas.drawCircle(getWidth() - left, top, cornerRadius, handlePaint);
        canvas.drawCircle(left, getHeight() - top, cornerRadius, handlePaint);
        canvas.drawCircle(getWidth() - left, getHeight() - top, cornerRadius, handlePaint);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // Mid handles are bars twice the radius long and half the radius thick; the top bar uses
        // left as its y because left and top are both INITIAL_OFFSET.
        float handleWidth = cornerRadius * 2;
        float handleHeight = cornerRadius / 2;
        if (showMidHandles) {
            canvas.drawRect(centerX - handleWidth / 2, left - handleHeight / 2, centerX + handleWidth / 2, left + handleHeight / 2, handlePaint);
            canvas.drawRect(left - handleHeight / 2, centerY - handleWidth / 2, left + handleHeight / 2, centerY + handleWidth / 2, handlePaint);
            canvas.drawRect(right - handleHeight / 2, centerY - handleWidth / 2, right + handleHeight / 2, centerY + handleWidth / 2, handlePaint);
            canvas.drawRect(centerX - handleWidth / 2, bottom - handleHeight / 2, centerX + handleWidth / 2, bottom + handleHeight / 2, handlePaint);
        }
    }

    /**
     * Moves the view bound outward by INITIAL_OFFSET, the inverse of getActualTop. As a float
     * overload, it is skipped by calls with an int argument, which reach View.setTop(int) with no
     * offset.
     */
    public void setTop(float top) {
        super.setTop((int) top - ExpandCanvas.INITIAL_OFFSET);
    }

    public void setBottom(float bottom) {
        super.setBottom((int) bottom + ExpandCanvas.INITIAL_OFFSET);
    }

    public void setLeft(float left) {
        super.setLeft((int) left - ExpandCanvas.INITIAL_OFFSET);
    }

    public void setRight(float right) {
        super.setRight((int) right + ExpandCanvas.INITIAL_OFFSET);
    }

    /**
     * Sets the grid stroke to half the scaled border width, then invalidates so onDraw repaints
     * with the new sizes.
     */
    public void setScale(float scale) {
        cornerRadius = ExpandCanvas.CIRCLE_RADIUS * scale;
        borderPaint.setStrokeWidth(ExpandCanvas.BORDER_WIDTH * scale);
        gridPaint.setStrokeWidth((float) (ExpandCanvas.BORDER_WIDTH * scale * 0.5));
        invalidate();
    }
}
