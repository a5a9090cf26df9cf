/*
 * Draws guide lines and text labels over the editor, plus optional centre lines across the whole
 * view. Each line and label is tagged with a layer string, so separate producers can replace or
 * clear only their own entries. setGuides and clear work per layer, while setGuideLines and
 * setGuideLabels replace a whole list whatever its layers. Of these methods, only setGuides
 * changes visibility. Every mutator calls invalidate, so onDraw repaints from the lists. All three
 * paints share one colour and are sized in density-scaled pixels.
 */
package guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Overlay of snap guide lines and their labels, kept per layer ("snap", "rotation", "scale"). */
public class GuideView extends View {

    /**
     * A segment in view pixels; emphasised selects the thicker paint in onDraw.
     */
    public static class GuideLine {
        public final float x1, y1, x2, y2;
        public final boolean emphasised;
        public final String layer;

        public GuideLine(float x1, float y1, float x2, float y2, boolean emphasised, String layer) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.emphasised = emphasised;
            this.layer = layer;
        }
    }

    /**
     * Text drawn with its baseline origin at (x, y) in view pixels.
     */
    public static class GuideLabel {
        public final String text;
        public final float x, y;
        public final String layer;

        public GuideLabel(String text, float x, float y, String layer) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.layer = layer;
        }
    }

    private final List<GuideLine> lines = new ArrayList<>();
    private final List<GuideLabel> labels = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strongPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showVertical;
    private boolean showHorizontal;

    public GuideView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFFFF3D9A);
        linePaint.setStrokeWidth(density);
        strongPaint.setColor(0xFFFF3D9A);
        strongPaint.setStrokeWidth(2f * density);
        textPaint.setColor(0xFFFF3D9A);
        textPaint.setTextSize(12f * density);
    }

    public void clear(String layer) {
        // layer must not be null, and entries whose own layer is null never match, so they stay.
        lines.removeIf(l -> layer.equals(l.layer));
        labels.removeIf(l -> layer.equals(l.layer));
        invalidate();
    }

    /**
     * The centre-line flags are not counted, so a view that shows only centre lines still reports
     * no content.
     */
    public boolean hasContent() {
        return !lines.isEmpty() || !labels.isEmpty();
    }

    public int getGuideHalfLengthPx() {
        // 24 dp rounded to whole pixels, for example 72 at density 3.
        return Math.round(24f * getResources().getDisplayMetrics().density);
    }

    /** Replaces one layer's lines and labels and shows the view. */
    public void setGuides(String layer, List<GuideLine> newLines, List<GuideLabel> newLabels) {
        lines.removeIf(l -> layer.equals(l.layer));
        labels.removeIf(l -> layer.equals(l.layer));
        lines.addAll(newLines);
        labels.addAll(newLabels);
        // hasContent looks at every layer, so the view stays visible while any other layer still
        // has entries, and it becomes GONE only when all are empty.
        setVisibility(hasContent() ? VISIBLE : GONE);
        invalidate();
    }

    public void setGuideLines(List<GuideLine> newLines) {
        // Drops the lines of every layer, not just one, and leaves the labels untouched.
        lines.clear();
        lines.addAll(newLines);
        invalidate();
    }

    public void setGuideLabels(List<GuideLabel> newLabels) {
        labels.clear();
        labels.addAll(newLabels);
        invalidate();
    }

    /** Shows the view's vertical centre line. */
    public void setShowVertical(boolean show) {
        showVertical = show;
        invalidate();
    }

    /** Shows the view's horizontal centre line. */
    public void setShowHorizontal(boolean show) {
        showHorizontal = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centre lines are drawn first, then the guide lines, then the labels on top.
        if (showVertical) canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), linePaint);
        if (showHorizontal) canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, linePaint);
        for (GuideLine l : lines) canvas.drawLine(l.x1, l.y1, l.x2, l.y2, l.emphasised ? strongPaint : linePaint);
        for (GuideLabel l : labels) canvas.drawText(l.text, l.x, l.y, textPaint);
    }
}
