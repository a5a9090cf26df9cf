package app.layout;

/** A cell of a layout in canvas fractions: left x, top y, width and height, each 0..1. */
public class NormalizedRect {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    /**
     * Example: the right half of the canvas is (0.5, 0, 0.5, 1).
     */
    public NormalizedRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
