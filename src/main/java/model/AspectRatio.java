package model;

/** Frame presets of the AI-expand screen (ExpandCanvas.setRatio compares them with ==). */
public enum AspectRatio {
    /**
     * Enum constants are singletons, so comparing them with == is exact.
     */
    FREE, XPOST, INSTAPOST, FBPOST, STORY, SIZE11, SIZE34, SIZE43, SIZE169, SIZE916
}
