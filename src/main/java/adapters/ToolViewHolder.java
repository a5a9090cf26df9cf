/*
 * Inflates one tool row and fills it on each bind: icon, title, at most one badge, and the click
 * handler. The badge depends on the item's flags and on ProStatus when the row is bound, so a
 * status change shows only after the row is rebound.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.ProStatus;

/** One tool item (icon, title, NEW/PRO badge), shared by the home screen's tool lists. */
class ToolViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView title;
    private final TextView badge;

    ToolViewHolder(@NonNull ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_tool, parent, false));
        icon = itemView.findViewById(R.id.iv_tool_icon);
        title = itemView.findViewById(R.id.tv_tool_title);
        badge = itemView.findViewById(R.id.tv_tool_badge);
    }

    void bind(int iconRes, int titleRes, boolean isNew, boolean pro, View.OnClickListener onClick) {
        icon.setImageResource(iconRes);
        title.setText(titleRes);
        // PRO takes priority, but only for users without pro; for a pro user a card marked both
        // new and pro shows NEW.
        if (pro && !ProStatus.isPro()) {
            badge.setText(R.string.home_badge_pro);
            badge.setVisibility(View.VISIBLE);
        } else if (isNew) {
            badge.setText(R.string.home_badge_new);
            badge.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows may carry an earlier badge, so hiding it here is required.
            badge.setVisibility(View.GONE);
        }
        // Replaces any listener left over from the row's previous item.
        itemView.setOnClickListener(onClick);
    }
}
