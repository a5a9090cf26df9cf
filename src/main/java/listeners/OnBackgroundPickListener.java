package listeners;

import com.talrovan.magiceraser.models.BackgroundItem;

/** Told when the user taps a catalogue background. */
public interface OnBackgroundPickListener {
    /**
     * Called with the catalogue background the user tapped.
     */
    void onBackgroundPicked(BackgroundItem item);
}
