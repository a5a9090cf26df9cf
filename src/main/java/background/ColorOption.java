package background;

/** A background choice: a name and a colour; "original" means the photo's own (blurred) background. */
public class ColorOption {
    private final String name;
    private final int color;
    /**
     * Starts false. It is set after construction, only on the option that keeps the photo's own
     * background.
     */
    private boolean original;

    public ColorOption(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }
}
