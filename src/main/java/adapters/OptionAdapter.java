/*
 * Builds a fixed option list when the adapter is created: three special entries followed by one
 * swatch per preset colour. Each row is drawn either as an oval of its colour or as an icon chosen
 * by type. Selection is tracked by item identity rather than position. A tap first tells the
 * listener and then marks the item selected.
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
import com.talrovan.magiceraser.utils.PresetColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage's colour options: the picker dialog, a colour taken from the collage, "no colour", then the
 * preset colours; one of them selected. Item types: 0 none, 1 picker, 2 colour, 3 taken from the collage.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.Holder> {

    /**
     * color matters only for type 2; the other types are built with 0 and show an icon instead.
     */
    public static class OptionItem {
        public final int type;
        public final int color;

        public OptionItem(int type, int color) {
            this.type = type;
            this.color = color;
        }
    }

    public interface OnOptionClickListener {
        void onOptionClick(OptionItem item);
    }

    private final Context context;
    private final OnOptionClickListener listener;
    private final List<OptionItem> items = new ArrayList<>();
    /**
     * null means no option is selected.
     */
    private OptionItem selectedItem;

    public OptionAdapter(Context context, OnOptionClickListener listener) {
        this.context = context;
        this.listener = listener;
        // This order fixes the positions: picker at 0, taken from the collage at 1, no colour at
        // 2, presets from 3 on.
        items.add(new OptionItem(1, 0));
        items.add(new OptionItem(3, 0));
        items.add(new OptionItem(0, 0));
        for (int color : PresetColors.getColors()) {
            items.add(new OptionItem(2, color));
        }
    }

    /**
     * Returns the adapter's own list, so changes made through it bypass change notification.
     */
    public List<OptionItem> getItems() {
        return items;
    }

    public OptionItem getSelectedItem() {
        return selectedItem;
    }

    public int getSelectedPosition() {
        // OptionItem does not override equals, so indexOf matches by reference; a null or foreign
        // item gives -1.
        return items.indexOf(selectedItem);
    }

    public void setSelectedItem(OptionItem item) {
        selectedItem = item;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        setSelectedItem(null);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the palette row layout, so the view must contain an ImageView with id iv_color.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_shadow_color, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        OptionItem item = items.get(position);
        if (item.type == 2) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(item.color);
            holder.image.setImageDrawable(swatch);
        } else {
            holder.image.setImageResource(item.type == 1 ? R.drawable.ic_color_picker
                    : item.type == 3 ? R.drawable.ic_pick_from_canvas : R.drawable.ic_no_color);
        }
        // Compared by reference, so only the exact instance held in items is highlighted.
        holder.itemView.setSelected(item == selectedItem);
        // The listener sees the tap before the selection changes; setSelectedItem then rebinds
        // every row.
        holder.itemView.setOnClickListener(v -> {
            listener.onOptionClick(item);
            setSelectedItem(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_color);
        }
    }
}
