/*
 * Forms the base of the picture grids. It binds each item's thumbnail through Glide using whatever
 * thumbnailOf returns and highlights the selected position. On a tap it moves the highlight to
 * that cell before calling onPicked. Subclasses supply only the thumbnail source and the pick
 * action.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.R;

import java.util.List;

/** A grid of thumbnails of the collage panel, one selected; a tap picks the item. */
abstract class ThumbnailAdapter<T> extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {
    /**
     * Held by reference, so the owner must keep it in step with any notifications.
     */
    private final List<T> items;
    /**
     * -1 means no cell is highlighted.
     */
    private int selectedPosition = -1;

    ThumbnailAdapter(List<T> items) {
        this.items = items;
    }

    /** What Glide loads for the item's thumbnail. */
    abstract Object thumbnailOf(T item);

    /**
     * Runs after the highlight has moved, so the listener already sees the new selection.
     */
    abstract void onPicked(T item);

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout must contain an ImageView with id iv_thumb.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        T item = items.get(position);
        Glide.with(holder.image).load(thumbnailOf(item)).into(holder.image);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not at bind time; setSelectedPosition
            // then rebinds every cell.
            setSelectedPosition(holder.getAdapterPosition());
            onPicked(item);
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
