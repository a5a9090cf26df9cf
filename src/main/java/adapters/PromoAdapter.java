/*
 * Holds its own copy of the promo items and shows each one as a single image tile. Real items load
 * their thumbnail through Glide, while placeholders have any pending load cancelled and show
 * nothing. Every tile, placeholder or not, reports its item on tap.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.PromoItem;

import java.util.ArrayList;
import java.util.List;

import listeners.ItemPickListener;

/** The home screen's AI-filter promo row; placeholders show as blank tiles. */
public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.Holder> {
    private final ItemPickListener listener;
    /**
     * The adapter's own list; setItems refills it, so later edits to the caller's list do not
     * show.
     */
    private final List<PromoItem> items = new ArrayList<>();

    public PromoAdapter(ItemPickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<PromoItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder((ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PromoItem item = items.get(position);
        if (item.isPlaceholder()) {
            // A recycled tile may still have a load running for an earlier item; clearing it first
            // stops that image from landing on the blank tile.
            Glide.with(holder.image).clear(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Glide.with(holder.image).load(item.getThumbnailUrl()).into(holder.image);
        }
        // Placeholders stay clickable, so the listener must handle them.
        holder.image.setOnClickListener(v -> listener.onPromoSelected(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
