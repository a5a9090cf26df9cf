package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.BackgroundItem;

import java.util.List;

import listeners.OnBackgroundPickListener;

/** The thumbnails of one catalogue group; a tap picks the background. */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.Holder> {
    private final OnBackgroundPickListener listener;
    private final List<BackgroundItem> items;
    private int selectedPosition = -1;

    public BackgroundAdapter(OnBackgroundPickListener listener, List<BackgroundItem> items) {
        this.listener = listener;
        this.items = items;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        BackgroundItem item = items.get(position);
        Glide.with(holder.image).load(item.getThumbUrl()).into(holder.image);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            setSelectedPosition(holder.getAdapterPosition());
            listener.onBackgroundPicked(item);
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
            image = itemView.findViewById(R.id.iv_thumb);
        }
    }
}
