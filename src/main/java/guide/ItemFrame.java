/*
 * View that strokes a 2 dp rectangle just inside its own bounds.
 */
package guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Outline drawn around the layer whose size the selected layer snapped to. */
public class ItemFrame extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ItemFrame(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFF3D9A);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width (3 px of a 6 px line)
        // keeps the whole line inside the view.
        float half = paint.getStrokeWidth() / 2f;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
    }
}
