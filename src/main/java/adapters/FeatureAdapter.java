/*
 * Turns a list of tool entries into tool rows, using the shared tool holder for layout and badges.
 * A tap reports the entry itself, not its position.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.models.ToolEntry;

import java.util.List;

/** The home screen's feature grid. */
public class FeatureAdapter extends RecyclerView.Adapter<ToolViewHolder> {
    public interface OnFeatureClickListener {
        void onFeatureClick(ToolEntry entry);
    }

    /**
     * Held by reference, so the caller owns the list and must notify this adapter after changing
     * it.
     */
    private final List<ToolEntry> entries;
    private final OnFeatureClickListener listener;

    public FeatureAdapter(Context context, List<ToolEntry> entries, OnFeatureClickListener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ToolViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ToolViewHolder holder, int position) {
        ToolEntry entry = entries.get(position);
        // The NEW and PRO flags go through as they are; the holder decides which badge, if any,
        // appears.
        holder.bind(entry.getIconRes(), entry.getTitleRes(), entry.isNew(), entry.isPro(),
                v -> listener.onFeatureClick(entry));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
