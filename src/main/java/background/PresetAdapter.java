/*
 * Shows each canvas preset as a white frame of the preset's ratio, fitted into a square of
 * itemWidth, with the cut-out scaled down and centred. A frame is drawn once per preset, cached in
 * a map, and reused on later binds. A tap hands the preset to the listener if one is set. release
 * recycles the cached frames.
 */
package background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A row of canvas presets, each shown as a frame of the preset's ratio with the cut-out centred in it. */
public class PresetAdapter extends RecyclerView.Adapter<ThumbCellHolder> {
    public interface OnPresetClickListener {
        void onPresetClick(PresetSize preset);
    }

    private final Activity activity;
    private final Bitmap cutoutThumb;
    private final int itemWidth;
    private final List<PresetSize> presets;
    /**
     * PresetSize does not override equals, so the frames are cached per preset instance.
     */
    private final Map<PresetSize, Bitmap> shown = new HashMap<>();
    private OnPresetClickListener listener;

    /** backgroundThumb is the photo at preview size; the frames are drawn on white. */
    public PresetAdapter(Activity activity, Bitmap cutoutThumb, Bitmap backgroundThumb, int itemWidth,
                         List<PresetSize> presets) {
        this.activity = activity;
        this.cutoutThumb = cutoutThumb;
        this.itemWidth = itemWidth;
        this.presets = presets;
    }

    public void setOnPresetClickListener(OnPresetClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThumbCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ThumbCellHolder.create(activity, itemWidth, ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbCellHolder holder, int position) {
        PresetSize preset = presets.get(position);
        Bitmap frame = shown.get(preset);
        if (frame == null) {
            // The longer side is itemWidth. With itemWidth 200, ratio 1.5 gives 200 by 133, and
            // ratio 0.5 gives 100 by 200.
            int w = preset.getRatio() >= 1f ? itemWidth : Math.max(1, Math.round(itemWidth * preset.getRatio()));
            // Math.max keeps each side at least 1 pixel, because createBitmap rejects a zero size.
            int h = preset.getRatio() >= 1f ? Math.max(1, Math.round(itemWidth / preset.getRatio())) : itemWidth;
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.WHITE);
            // The cut-out is fitted to the tighter axis and then shrunk to 80%. For example, a 400
            // by 200 cut-out in a 200 by 133 frame gets a scale of 0.8 × 0.5 = 0.4, becomes 160 by
            // 80, and is drawn from (20, 26.5).
            float scale = 0.8f * Math.min((float) w / cutoutThumb.getWidth(), (float) h / cutoutThumb.getHeight());
            float cw = cutoutThumb.getWidth() * scale;
            float ch = cutoutThumb.getHeight() * scale;
            canvas.drawBitmap(cutoutThumb, null, new RectF((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f), null);
            shown.put(preset, frame);
        }
        holder.image.setImageBitmap(frame);
        holder.name.setText(preset.getNameRes());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPresetClick(preset);
        });
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    /** Lets go of the frames drawn so far. */
    public void release() {
        // The frames may still be set on image views, so call this only after the list is gone.
        for (Bitmap b : shown.values()) b.recycle();
        shown.clear();
    }
}
