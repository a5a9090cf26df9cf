/*
 * Builds the template screen as a vertical list of rows, one per FrameTemplateGroup. Each row has
 * a header with the title and a "More" label, and a horizontal RecyclerView. Each bind gives that
 * inner list a new adapters.TemplateAdapter from groupRow for the bound group, after releasing the
 * adapter it held before. A tap on "More" goes to onGroup. A tap inside a row is mapped back from
 * its URL to the group's FrameTemplate and goes to onTemplate.
 */
package background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.FrameTemplate;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.utils.MaskRenderer;

import java.util.List;

import templates.TemplateStore;

/**
 * The template groups, one row each: the group's title, "More" (hands the group on) and its templates in a
 * horizontal adapters.TemplateAdapter row. A template tap hands on the template, its shown preview and its URL.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.Holder> {
    /**
     * Receives the matched template, the preview the row showed, and the URL that was tapped.
     */
    public interface OnTemplateSelectedListener {
        void onTemplateSelected(FrameTemplate template, Bitmap preview, String templateUrl);
    }

    public interface OnGroupClickListener {
        void onGroupClick(FrameTemplateGroup group);
    }

    private final Activity activity;
    private final List<FrameTemplateGroup> groups;
    private final Bitmap cutout;
    private final TemplateStore store;
    private final MaskRenderer renderer;
    private final OnTemplateSelectedListener onTemplate;
    /**
     * Both listeners are called without a null check, so both must be given.
     */
    private final OnGroupClickListener onGroup;

    public TemplateAdapter(Activity activity, List<FrameTemplateGroup> groups, Bitmap cutout, TemplateStore store,
                           MaskRenderer renderer, OnTemplateSelectedListener onTemplate, OnGroupClickListener onGroup) {
        this.activity = activity;
        this.groups = groups;
        this.cutout = cutout;
        this.store = store;
        this.renderer = renderer;
        this.onTemplate = onTemplate;
        this.onGroup = onGroup;
    }

    /** A row of one group's templates; a tap reports the template whose URL was tapped. */
    public static adapters.TemplateAdapter groupRow(Activity activity, FrameTemplateGroup group, TemplateStore store,
                                                    Bitmap cutout, MaskRenderer renderer,
                                                    OnTemplateSelectedListener listener) {
        // The inner adapter reports a URL, which is looked up among the group's templates. The
        // first template with an equal URL is reported. A null URL or no match reports nothing.
        return new adapters.TemplateAdapter(activity, group, store, cutout, renderer, (board, preview, url) -> {
            for (FrameTemplate template : group.getTemplates()) {
                if (url != null && url.equals(template.getUrl())) {
                    listener.onTemplateSelected(template, preview, url);
                    return;
                }
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code, with no layout file. The holder keeps direct references to the
        // views it binds.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // Weight 1 with zero width lets the title take the free space, which pushes "More" to the
        // right end.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView more = new TextView(activity);
        more.setText(R.string.bg_home_more_templates);
        header.addView(more);
        row.addView(header);
        RecyclerView templates = new RecyclerView(activity);
        templates.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        row.addView(templates, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row, title, more, templates);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FrameTemplateGroup group = groups.get(position);
        holder.title.setText(group.getTitle());
        // The listener is set again on every bind, because a reused holder may have shown another
        // group.
        holder.more.setOnClickListener(v -> onGroup.onGroupClick(group));
        // Holders are reused across groups, so the adapter built for the previous group is
        // released before it is replaced.
        if (holder.templates.getAdapter() instanceof adapters.TemplateAdapter) {
            ((adapters.TemplateAdapter) holder.templates.getAdapter()).release();
        }
        // A new inner adapter is built on every bind, even when the same group is bound again.
        holder.templates.setAdapter(groupRow(activity, group, store, cutout, renderer, onTemplate));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Holds the header title, the "More" label, and the horizontal list of one row.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView more;
        final RecyclerView templates;

        Holder(@NonNull LinearLayout row, TextView title, TextView more, RecyclerView templates) {
            super(row);
            this.title = title;
            this.more = more;
            this.templates = templates;
        }
    }
}
