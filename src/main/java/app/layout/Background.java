/*
 * Immutable description of a canvas background: a type tag plus a color and an image, which are
 * read according to the type.
 */
package app.layout;

import com.talrovan.magiceraser.data.models.sources.image.ImageSource;

public class Background {
    private final BackgroundType type;
    private final int color;
    private final ImageSource image;

    /**
     * Private, so instances come only from the factory methods below.
     */
    private Background(BackgroundType type, int color, ImageSource image) {
        this.type = type;
        this.color = color;
        this.image = image;
    }

    public static Background ofColor(int color) {
        return new Background(BackgroundType.COLOR, color, null);
    }

    public static Background ofNone() {
        // Color is 0 and the image is null for the no-background case.
        return new Background(BackgroundType.NONE, 0, null);
    }

    public enum BackgroundType {
        NONE,
        COLOR,
        IMAGE
    }
}
