package app.layout;

/** Border drawn around each collage cell; off by default. */
public class BorderStyle {
    private boolean enabled;
    private float width;
    /**
     * The border colour is opaque white in ARGB. Width stays 0 until set.
     */
    private int color = 0xFFFFFFFF;

    public boolean isEnabled() {
        return enabled;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
