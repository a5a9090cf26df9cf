/*
 * Builds a background-screen list cell in code and keeps its image and name views, so an adapter
 * can bind them without looking them up. create makes a vertical LinearLayout of the given width
 * holding the image over a centred name.
 */
package background;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A background-screen list cell: a square thumbnail over its name. */
class ThumbCellHolder extends RecyclerView.ViewHolder {
    final ImageView image;
    final TextView name;

    private ThumbCellHolder(LinearLayout cell, ImageView image, TextView name) {
        super(cell);
        this.image = image;
        this.name = name;
    }

    static ThumbCellHolder create(Context context, int itemWidth, ImageView.ScaleType scaleType) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        // The image is itemWidth on both sides, so a width of 200 gives a 200 by 200 thumbnail,
        // with the name below taking its own height.
        cell.addView(image, new LinearLayout.LayoutParams(itemWidth, itemWidth));
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        cell.addView(name, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ThumbCellHolder(cell, image, name);
    }
}
