/*
 * Shows the recent feature entries in shared tool rows without any badge. A tap reports the tapped
 * entry.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.models.FeatureEntry;

import java.util.List;

/** The home screen's recent-tools row; the list is owned and refreshed by the screen. */
public class RecentFeatureAdapter extends RecyclerView.Adapter<ToolViewHolder> {
    public interface OnRecentClickListener {
        void onRecentClick(FeatureEntry entry);
    }

    /**
     * Shared with the screen, so the screen must notify this adapter after refreshing the list.
     */
    private final List<FeatureEntry> entries;
    private final OnRecentClickListener listener;

    public RecentFeatureAdapter(Context context, List<FeatureEntry> entries, OnRecentClickListener listener) {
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
        FeatureEntry entry = entries.get(position);
        // Both badge flags are false, so recent rows never show NEW or PRO.
        holder.bind(entry.getIconRes(), entry.getTitleRes(), false, false, v -> listener.onRecentClick(entry));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
