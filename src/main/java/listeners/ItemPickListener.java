package listeners;

import com.talrovan.magiceraser.models.PromoItem;

/** Told when the user taps a promo (AI filter) item. */
public interface ItemPickListener {
    /**
     * Called with the promo item the user tapped.
     */
    void onPromoSelected(PromoItem item);
}
