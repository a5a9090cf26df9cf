/*
 * Lists the model versions by label and highlights the position the caller sets. A tap only
 * reports the version; moving the highlight is left to setSelectedPosition.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.Version;

import java.util.List;

/** The model versions of the version sheet, the chosen one marked. */
public class VersionAdapter extends RecyclerView.Adapter<VersionAdapter.Holder> {

    public interface OnVersionClickListener {
        void onVersionClick(Version version);
    }

    /**
     * May be null; getItemCount then gives zero rows.
     */
    private final List<Version> versions;
    private final OnVersionClickListener listener;
    /**
     * -1 means nothing is marked.
     */
    private int selectedPosition = -1;

    public VersionAdapter(List<Version> versions, OnVersionClickListener listener) {
        this.versions = versions;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout must contain a TextView with id tv_version.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_version, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Version version = versions.get(position);
        holder.label.setText(version.getLabel());
        holder.itemView.setSelected(position == selectedPosition);
        // The highlight stays where it is until the caller calls setSelectedPosition.
        holder.itemView.setOnClickListener(v -> listener.onVersionClick(version));
    }

    @Override
    public int getItemCount() {
        return versions == null ? 0 : versions.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_version);
        }
    }
}
