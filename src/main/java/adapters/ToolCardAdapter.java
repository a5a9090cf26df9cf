/*
 * Binds tool cards into the shared tool rows. Each card's icon, title, NEW flag and PRO flag pass
 * straight to the holder, and a tap reports the card.
 */
package adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.models.ToolCard;

import java.util.List;

/** The home screen's large tool cards. */
public class ToolCardAdapter extends RecyclerView.Adapter<ToolViewHolder> {
    public interface OnToolCardClickListener {
        void onToolCardClick(ToolCard card);
    }

    /**
     * Held by reference, so the caller owns the list and its change notifications.
     */
    private final List<ToolCard> cards;
    private final OnToolCardClickListener listener;

    public ToolCardAdapter(List<ToolCard> cards, OnToolCardClickListener listener) {
        this.cards = cards;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ToolViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ToolViewHolder holder, int position) {
        ToolCard card = cards.get(position);
        // Badge choice is left to the holder's bind.
        holder.bind(card.getIconRes(), card.getTitleRes(), card.isNew(), card.isPro(),
                v -> listener.onToolCardClick(card));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
