/*
 * Draws one thumbnail per background choice by painting the background and then the cut-out at a
 * fixed offset. Each cell's thumbnail is a bitmap the size of backgroundThumb. It is created the
 * first time a holder is bound and redrawn on every later bind. Taps and long taps report the
 * holder's current adapter position and its ColorOption to the listener, if one is set. release
 * recycles all the cached bitmaps.
 */
package background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of background choices, each shown as the cut-out over that background: a colour, nothing (transparent)
 * or, for the "original" choice, the photo itself. The cut-out sits where it stands in the photo.
 */
public class ColorAdapter extends RecyclerView.Adapter<ThumbCellHolder> {
    public interface ColorSelectListener {
        void onItemClick(int position, ColorOption item);

        void onItemLongClick(int position, ColorOption item);
    }

    private final Activity activity;
    private final Bitmap cutoutThumb;
    private final Bitmap backgroundThumb;
    private final int itemWidth;
    private final int offsetX;
    private final int offsetY;
    private final List<ColorOption> items;
    /**
     * Keyed by holder, so RecyclerView's reuse of a cell reuses its bitmap. The count of bitmaps
     * follows the number of holders created, not the number of items.
     */
    private final Map<ThumbCellHolder, Bitmap> cellThumbs = new HashMap<>();
    private ColorSelectListener listener;

    /** source is the full photo; the thumbnails are drawn from its preview-sized copy, backgroundThumb. */
    public ColorAdapter(Activity activity, Bitmap cutoutThumb, Bitmap backgroundThumb, Bitmap source, int itemWidth,
                        int offsetX, int offsetY, List<ColorOption> items) {
        this.activity = activity;
        this.cutoutThumb = cutoutThumb;
        this.backgroundThumb = backgroundThumb;
        this.itemWidth = itemWidth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.items = items;
    }

    /** tag names the list the listener serves. */
    public void setOnItemSelectedListener(String tag, ColorSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThumbCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ThumbCellHolder.create(activity, itemWidth, ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbCellHolder holder, int position) {
        ColorOption item = items.get(position);
        Bitmap thumb = cellThumbs.get(holder);
        if (thumb == null) {
            // The size is taken from backgroundThumb, so the original choice fills the thumbnail
            // exactly.
            thumb = Bitmap.createBitmap(backgroundThumb.getWidth(), backgroundThumb.getHeight(), Bitmap.Config.ARGB_8888);
            cellThumbs.put(holder, thumb);
        }
        Canvas canvas = new Canvas(thumb);
        // The bitmap is reused, and a colour with low alpha would let the previous item's drawing
        // show through. Clearing first avoids that.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (item.isOriginal()) {
            canvas.drawBitmap(backgroundThumb, 0, 0, null);
        } else {
            canvas.drawColor(item.getColor());
        }
        // offsetX and offsetY place the cut-out where it stood in the photo, relative to the
        // preview-sized copy.
        canvas.drawBitmap(cutoutThumb, offsetX, offsetY, null);
        holder.image.setImageBitmap(thumb);
        holder.name.setText(item.getName());
        holder.itemView.setOnClickListener(v -> {
            // getAdapterPosition gives the position at tap time, which can differ from the bound
            // position. It returns -1 if the item is gone.
            if (listener != null) listener.onItemClick(holder.getAdapterPosition(), item);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(holder.getAdapterPosition(), item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Lets go of the thumbnails drawn so far. */
    public void release() {
        // The image views still hold these bitmaps, so call this only once the list is no longer
        // drawn.
        for (Bitmap b : cellThumbs.values()) b.recycle();
        cellThumbs.clear();
    }
}
