/*
 * Wraps a platform font family and a Typeface style constant. It creates the Typeface on first use
 * and reuses it afterwards, and compares instances by family name and style only.
 */
package com.talrovan.magiceraser.data.models.sources.font;

import android.graphics.Typeface;

import java.util.Objects;

/** A font family the platform provides, with a Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
public class SystemFontSource extends FontSource {
    private int style;
    /**
     * The typeface is cached after the first getTypeface call and is not part of equality or hash.
     */
    private transient Typeface typeface;

    /**
     * Package-private no-argument constructor, left for Jackson, which fills the fields directly.
     */
    SystemFontSource() {}

    public SystemFontSource(String fontName) {
        // The single-argument form uses Typeface.NORMAL as the style.
        this(fontName, Typeface.NORMAL);
    }

    public SystemFontSource(String fontName, int style) {
        this.fontName = fontName;
        this.style = style;
    }

    @Override
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create(fontName, style);
        }
        return typeface;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SystemFontSource)) return false;
        SystemFontSource that = (SystemFontSource) o;
        return style == that.style && Objects.equals(fontName, that.fontName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontName, style);
    }
}
