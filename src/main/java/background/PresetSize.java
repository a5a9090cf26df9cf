/*
 * Holds the values of one canvas preset: an id, a string resource for its name, a target pixel
 * size, and a ratio.
 */
package background;

/** A canvas preset (a marketplace's or a social network's picture size). */
public class PresetSize {
    private final String id;
    private final int nameRes;
    private final int targetWidth;
    private final int targetHeight;
    /**
     * Width over height. PresetAdapter treats 1 or more as landscape or square. It is stored as
     * given, not derived from the target size.
     */
    private final float ratio;

    public PresetSize(String id, int nameRes, int targetWidth, int targetHeight, float ratio) {
        this.id = id;
        this.nameRes = nameRes;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.ratio = ratio;
    }

    public String getId() {
        return id;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public float getRatio() {
        return ratio;
    }
}
