package render;

/** The render state of one material, worked out from its parameters before it is drawn. */
public class ImageState {
    /** The material has an outline or glow, drawn as a separate texture under it. */
    public boolean outlineEnabled;
    /** The material has blur or colour adjustments, which only the main program draws. */
    public boolean effectsActive;
    /** The material has control points with a non-zero adjustment. */
    public boolean partialEditActive;
}
