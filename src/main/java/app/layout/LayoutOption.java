package app.layout;

/** One choice in the collage layout picker: a named template for an output ratio. */
public class LayoutOption {
    /**
     * All fields are public and final, fixed when the option is made.
     */
    public final String name;
    public final LayoutTemplate template;
    public final AspectRatio ratio;
    public final boolean fitted;

    public LayoutOption(String name, LayoutTemplate template, AspectRatio ratio, boolean fitted) {
        this.name = name;
        this.template = template;
        this.ratio = ratio;
        this.fitted = fitted;
    }
}
