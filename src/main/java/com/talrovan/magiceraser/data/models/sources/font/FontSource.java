/*
 * Root of the font hierarchy serialized by Jackson. A "kind" property chooses between the system
 * and font-set subclasses, and only fields are serialized because getter and setter detection is
 * turned off. Callers draw text with whatever getTypeface returns.
 */
package com.talrovan.magiceraser.data.models.sources.font;

import android.graphics.Typeface;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The font of a text layer. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
        // The names "system" and "fontSet" are written to "kind". Renaming one stops JSON already
        // saved under the old name from reading back.
        @JsonSubTypes.Type(value = SystemFontSource.class, name = "system"),
        @JsonSubTypes.Type(value = FontSetSource.class, name = "fontSet")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class FontSource {
    // Subclass constructors set this field, and Jackson reads and writes it directly through field
    // visibility.
    protected String fontName;

    public String getFontName() {
        return fontName;
    }

    /** The typeface to draw with, or null while it is not available. */
    public abstract Typeface getTypeface();
}
