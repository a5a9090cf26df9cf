package listeners;

import com.talrovan.magiceraser.models.AiStyle;

/** Told when a generation style is tapped. */
public interface StyleListener {
    /**
     * Called with the generation style the user tapped.
     */
    void onStyleSelected(AiStyle style);
}
