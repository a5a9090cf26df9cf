/*
 * Only a holder for the nested enum, so the constructor is private.
 */
package com.talrovan.magiceraser.models;

/** The text tool's sub-panels. */
public final class TextPanelMode {
    private TextPanelMode() {}

    /**
     * Each constant names one sub-panel of the text tool.
     */
    public enum Mode {
        NONE, TEXT_FONT, TEXT_COLOR_STYLE, TEXT_FORMAT, TEXT_ALIGN, TEXT_SPACE, TEXT_BACKGROUND,
        TEXT_CURVE, TEXT_OPACITY, TEXT_BLEND, TEXT_OUTLINE, TEXT_SHADOW, TEXT_REFLECTION
    }
}
