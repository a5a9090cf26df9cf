package listeners;

/** Told when a colour (0 for "no colour") is chosen in the palette. */
public interface ShadowColorListener {
    /**
     * A color of 0 means no colour, not transparent black.
     */
    void onShadowColorSelected(int color);
}
