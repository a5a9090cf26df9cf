/*
 * Keeps its own copy of the styles and highlights one by position, starting with the first. A tap
 * moves the highlight, refreshes just the old and new rows, and then reports the style.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.AiStyle;

import java.util.ArrayList;
import java.util.List;

import listeners.StyleListener;

/** The generation styles row; a tap selects a style and tells the listener. */
public class StyleListAdapter extends RecyclerView.Adapter<StyleListAdapter.Holder> {
    private final StyleListener listener;
    private List<AiStyle> items;
    /**
     * Starts at 0, so the first style is highlighted before any tap; setItems does not reset it.
     */
    private int selectedPosition = 0;

    public StyleListAdapter(StyleListener listener, List<AiStyle> items) {
        this.listener = listener;
        // Copied, so later edits to the caller's list do not change what is shown.
        this.items = new ArrayList<>(items);
    }

    public void setItems(List<AiStyle> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_style, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AiStyle style = items.get(position);
        holder.name.setText(style.getName());
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            // The position is read when the tap happens, not captured at bind time, so it stays
            // correct after rows move.
            selectedPosition = holder.getBindingAdapterPosition();
            // Only the two affected rows rebind, instead of the whole list.
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            // Reports the style captured at bind time, after the highlight has already moved.
            listener.onStyleSelected(style);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_style_name);
        }
    }
}
