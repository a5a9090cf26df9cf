/*
 * Renders a caller-supplied list of colour items. A swatch type gets an oval drawable of its
 * colour, and every other type gets its icon resource. The highlighted row is tracked by position
 * and changes only when the caller calls setSelectedPosition; a tap only reports the item.
 * setEnabled gates whether taps are reported at all.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;

import java.util.List;

/** The colour palette row: picker, eyedropper, "no colour" and the colour swatches, one of them selected. */
public class ShadowColorAdapter extends RecyclerView.Adapter<ShadowColorAdapter.Holder> {

    public enum ColorItemType { COLOR_PICKER, PICK_FROM_CANVAS, NO_COLOR, PURE_COLOR }

    public static class ColorItem {
        public final ColorItemType type;
        public final int color;
        /**
         * Used only for types other than PURE_COLOR; swatches draw from color.
         */
        public final int iconRes;

        public ColorItem(ColorItemType type, int color, int iconRes) {
            this.type = type;
            this.color = color;
            this.iconRes = iconRes;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ColorItem item);
    }

    private final Context context;
    private final OnItemClickListener listener;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<ColorItem> items;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    private boolean enabled = true;

    public ShadowColorAdapter(Context context, List<ColorItem> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * selectedPosition is kept, so after a swap the same index stays highlighted even if it now
     * holds a different colour.
     */
    public void setItems(List<ColorItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        // Does not rebind, so rows look the same whether taps are enabled or not.
        this.enabled = enabled;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_shadow_color, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ColorItem item = items.get(position);
        if (item.type == ColorItemType.PURE_COLOR) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(item.color);
            holder.image.setImageDrawable(swatch);
        } else {
            holder.image.setImageResource(item.iconRes);
        }
        // Matched by index, not by item.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            // Taps are dropped while disabled or when no listener is set, and the adapter never
            // moves the highlight itself.
            if (enabled && listener != null) listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_color);
        }
    }
}
