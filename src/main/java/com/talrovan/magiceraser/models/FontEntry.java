/*
 * Jackson maps a font set from the catalogue JSON onto these fields, and ignores any property not
 * listed here. Each @JsonProperty maps a JSON key onto a differently named URL field.
 */
package com.talrovan.magiceraser.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One font set of the font catalogue, with the file URL of each of its faces. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FontEntry {
    @JsonProperty("fontSetName")
    private String fontSetName;
    @JsonProperty("fontName")
    private String fontName;
    @JsonProperty("regular")
    private String regularUrl;
    @JsonProperty("bold")
    private String boldUrl;
    @JsonProperty("italic")
    private String italicUrl;
    @JsonProperty("boldItalic")
    private String boldItalicUrl;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills the fields.
     */
    public FontEntry() {}

    /**
     * Joins the set and font names, e.g. "Sans" and "Light" give "Sans/Light". It returns null
     * when the set name is missing, while a missing font name gives "Sans/null".
     */
    public String getCacheKey() {
        return fontSetName == null ? null : fontSetName + "/" + fontName;
    }

    public String getFontSetName() { return fontSetName; }
    public void setFontSetName(String fontSetName) { this.fontSetName = fontSetName; }
    public String getFontName() { return fontName; }
    public void setFontName(String fontName) { this.fontName = fontName; }
    public String getRegularUrl() { return regularUrl; }
    public String getBoldUrl() { return boldUrl; }
    public String getItalicUrl() { return italicUrl; }
    public String getBoldItalicUrl() { return boldItalicUrl; }
}
