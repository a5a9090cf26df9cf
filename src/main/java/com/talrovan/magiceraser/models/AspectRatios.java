package com.talrovan.magiceraser.models;

/**
 * Crop ratio presets by the type number CropOverlayView.setRatioType takes
 * (1 = free and 2 = the image's own ratio are handled by the view itself).
 */
public final class AspectRatios {
    private AspectRatios() {
    }

    /** Width / height of a preset, or 0 for no lock. */
    public static float getRatio(int ratioType) {
        // Values are width / height, e.g. type 4 gives 0.75, a portrait window. Types 1, 2 and
        // unknown ones give 0.
        switch (ratioType) {
            case 3: return 1f;
            case 4: return 3f / 4f;
            case 5: return 4f / 3f;
            case 6: return 9f / 16f;
            case 7: return 16f / 9f;
            default: return 0f;
        }
    }
}
