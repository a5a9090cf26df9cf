/*
 * Mutable style settings for a collage canvas, with non-null defaults: a square ratio, no
 * background, a default border, and zero padding and spacing.
 */
package app.layout;

/**
 * Collage canvas style settings.
 */
public class CollageSettings {
    private AspectRatio aspectRatio = AspectRatio.SQUARE;
    private Background background = Background.ofNone();
    private BorderStyle border = new BorderStyle();
    private float padding = 0f;
    private float spacingX = 0f;
    private float spacingY = 0f;

    public BorderStyle getBorder() {
        return border;
    }

    public float getSpacingY() {
        return spacingY;
    }

    public float getSpacingX() {
        return spacingX;
    }

    public float getPadding() {
        return padding;
    }

    public void setBackground(Background background) {
        // Null input to this setter, and to the border and ratio setters, falls back to the
        // defaults, so those fields never become null.
        this.background = background == null ? Background.ofNone() : background;
    }

    public void setBorder(BorderStyle border) {
        this.border = border == null ? new BorderStyle() : border;
    }

    public void setSpacingY(float spacingY) {
        this.spacingY = spacingY;
    }

    public void setSpacingX(float spacingX) {
        this.spacingX = spacingX;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio == null ? AspectRatio.SQUARE : aspectRatio;
    }

    /**
     * Stored unchecked. CollageLayouter treats negative padding and spacingX as zero.
     */
    public void setPadding(float padding) {
        this.padding = padding;
    }
}
