package decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even spacing between the items of a horizontal list; with edges, before the first and after the last too. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final boolean includeEdges;

    public SpacingItemDecoration(int spacing) {
        this(spacing, false);
    }

    public SpacingItemDecoration(int spacing, boolean includeEdges) {
        this.spacing = spacing;
        this.includeEdges = includeEdges;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // Example with 10 and no edges: first 0|5, middle 5|5, last 5|0. With edges, a single item
        // gets full spacing on both sides. NO_POSITION is not checked and falls to the half gaps.
        outRect.left = position == 0 ? (includeEdges ? spacing : 0) : spacing / 2;
        outRect.right = position == count - 1 ? (includeEdges ? spacing : 0) : spacing / 2;
    }
}
