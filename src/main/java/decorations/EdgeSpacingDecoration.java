package decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Horizontal list spacing: a gap between items and the same gap before the first and after the last. */
public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public EdgeSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view without an adapter position keeps zero offsets.
        if (position == RecyclerView.NO_POSITION) return;
        // Inner gaps are split in half per side, so neighbours add up to about spacing. Example
        // with 16: first 16|8, middle 8|8, last 8|16. A lone item gets 16 on both sides.
        outRect.left = position == 0 ? spacing : spacing / 2;
        outRect.right = position == state.getItemCount() - 1 ? spacing : spacing / 2;
    }
}
