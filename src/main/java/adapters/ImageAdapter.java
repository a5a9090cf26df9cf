package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.GalleryImage;

import java.util.List;

import listeners.OnImagePickListener;

/** The photos of one gallery album; a tap picks the photo. */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
    private final OnImagePickListener listener;
    private final List<GalleryImage> items;
    private int selectedPosition = -1;

    public ImageAdapter(OnImagePickListener listener, List<GalleryImage> items) {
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
        GalleryImage item = items.get(position);
        Glide.with(holder.image).load(item.getUri()).into(holder.image);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            setSelectedPosition(holder.getAdapterPosition());
            listener.onImagePicked(item);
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
