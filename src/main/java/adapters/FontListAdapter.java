/*
 * Shows one text row per font and highlights the selected position. A font name gains a trailing
 * "…" while the caller marks that entry as loading. Every state setter triggers a full rebind. Row
 * size comes from configure, which must run before rows are created for the size to take effect.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.models.FontEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The font list: one row per font set, the selected one highlighted, "…" while its file loads. */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.Holder> {
    private final Context context;
    private final List<FontEntry> fonts;
    private final Consumer<FontEntry> onClick;
    /**
     * Entries currently loading; membership alone decides the "…" suffix in onBindViewHolder.
     */
    private final Set<FontEntry> loading = new HashSet<>();
    /**
     * -1 means nothing is highlighted, because no bound position equals it.
     */
    private int selected = -1;
    private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public FontListAdapter(Context context, List<FontEntry> fonts, Consumer<FontEntry> onClick) {
        this.context = context;
        this.fonts = fonts;
        this.onClick = onClick;
    }

    public void configure(int listWidth, int itemHeight, int spanCount) {
        // Splits the list width evenly across spans; Math.max stops a zero or negative span count
        // from dividing by zero. For example, 1080 px over 3 spans gives 360 px per row.
        this.itemWidth = listWidth / Math.max(1, spanCount);
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setLoading(FontEntry entry, boolean isLoading) {
        // Adding an entry twice or removing an absent one leaves the set unchanged, so repeated
        // calls are harmless.
        if (isLoading) loading.add(entry);
        else loading.remove(entry);
        notifyDataSetChanged();
    }

    public void refreshData() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView v = new TextView(context);
        // The size is applied only when a row view is created; onBindViewHolder never resets it,
        // so rows made before configure keep their earlier size.
        v.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FontEntry entry = fonts.get(position);
        TextView v = (TextView) holder.itemView;
        v.setText(loading.contains(entry) ? entry.getFontName() + " …" : entry.getFontName());
        v.setSelected(position == selected);
        // The click hands back the entry bound here, and the caller decides whether to call
        // setSelectedPosition.
        v.setOnClickListener(x -> onClick.accept(entry));
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView v) {
            super(v);
        }
    }
}
