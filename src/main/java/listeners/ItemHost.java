package listeners;

import com.talrovan.magiceraser.models.PromoItem;

/** The host activity takes over a picked promo when the screen cannot open it yet (media permission missing). */
public interface ItemHost {
    /**
     * Receives a picked item the screen could not open itself.
     */
    void onItemPicked(PromoItem item);
}
