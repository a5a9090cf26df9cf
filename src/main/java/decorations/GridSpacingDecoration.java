/*
 * Computes each cell's offsets from its column, splitting the gap so every column gets the same
 * total inset. Any layout manager other than a grid counts as one column.
 */
package decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between the cells of a grid; with edges, around the outer cells too. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        int column = position % spanCount;
        if (includeEdge) {
            // With spacing 12 and 3 columns, columns 0, 1 and 2 get left/right 12/4, 8/8 and 4/12,
            // so each inner gap is 4+8 = 12 and each outer edge is 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets the top gap; every cell gets the bottom gap.
            if (position < spanCount) outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // With spacing 12 and 3 columns, columns 0, 1 and 2 get left/right 0/8, 4/4 and 8/0,
            // so both inner gaps are 12 and the edges are 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) outRect.top = spacing;
        }
    }
}
