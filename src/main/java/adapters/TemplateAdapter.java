package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.models.FrameTemplate;
import com.talrovan.magiceraser.models.FrameTemplateGroup;

import java.util.ArrayList;
import java.util.List;

import templates.TemplateStore;

/**
 * A row of templates from one group, each shown by its thumbnail. A tap hands on the shown preview and the
 * template's url; the home rows render no board of their own, so the board passed on is null.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.Holder> {
    public interface OnTemplateClickListener {
        void onTemplateClick(DrawBoard board, Bitmap preview, String templateUrl);
    }

    private final List<FrameTemplate> templates;
    private final OnTemplateClickListener listener;
    /**
     * Every view this adapter created, kept so release can cancel their loads.
     */
    private final List<ImageView> boundViews = new ArrayList<>();

    /** cutout and renderer are the background screen's cutout and mask renderer; the home rows pass none. */
    public TemplateAdapter(Context context, FrameTemplateGroup group, TemplateStore store, Bitmap cutout,
                           Object renderer, OnTemplateClickListener listener) {
        // A group without templates shows an empty row instead of failing.
        this.templates = group.getTemplates() != null ? group.getTemplates() : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_image, parent, false);
        boundViews.add(image);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FrameTemplate template = templates.get(position);
        Glide.with(holder.image).load(template.getThumbnailUrl()).into(holder.image);
        holder.image.setOnClickListener(v -> {
            // Whatever the tile shows at tap time. While the thumbnail is still loading, or if it
            // isn't a BitmapDrawable, the preview is null.
            Drawable shown = holder.image.getDrawable();
            Bitmap preview = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
            listener.onTemplateClick(null, preview, template.getUrl());
        });
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /** Cancels the thumbnail loads still running. */
    public void release() {
        // The list is empty afterwards, so a second call does nothing. Views created later are
        // tracked again.
        for (ImageView view : boundViews) {
            Glide.with(view).clear(view);
        }
        boundViews.clear();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
