/*
 * Holds the state every text layer shares and chains MaterialBase's deep copy and value equality
 * down to the text fields. clone copies the three parameter objects so that editing a copy leaves
 * the original alone. equals and hashCode add this class's declared fields on top of the base
 * result.
 */
package com.talrovan.magiceraser.data.models.materials;

import com.talrovan.magiceraser.data.models.Values;
import com.talrovan.magiceraser.data.models.params.ReflectionParams;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;

/** What every text layer has: the text and its style, its font, shadow, reflection and box width (dp, 0 = auto). */
public abstract class BaseTextMaterial extends MaterialBase {
    private TextParams textParams = new TextParams();
    private FontSource fontSource;
    private ShadowParams shadowParams = new ShadowParams();
    private ReflectionParams reflectionParams = new ReflectionParams();
    private float textBoxWidth;

    public TextParams getTextParams() { return textParams; }
    public void setTextParams(TextParams textParams) { this.textParams = textParams; }
    public FontSource getFontSource() { return fontSource; }
    public void setFontSource(FontSource fontSource) { this.fontSource = fontSource; }
    public ShadowParams getShadowParams() { return shadowParams; }
    public ReflectionParams getReflectionParams() { return reflectionParams; }
    public float getTextBoxWidth() { return textBoxWidth; }
    public void setTextBoxWidth(float width) { this.textBoxWidth = width; }

    @Override
    public BaseTextMaterial clone() {
        // super.clone copies every field by reference, so fontSource stays shared between the copy
        // and the original while the parameter objects are replaced below.
        BaseTextMaterial copy = (BaseTextMaterial) super.clone();
        copy.textParams = textParams.clone();
        copy.shadowParams = shadowParams.clone();
        copy.reflectionParams = reflectionParams.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // The && stops when super.equals has already failed its class check, so the reflective
        // read of o's fields only runs on an object of the same class.
        return super.equals(o) && Values.fieldsEqual(BaseTextMaterial.class, this, o);
    }

    @Override
    public int hashCode() {
        // Combines as 31 * base + own so that a change in either level changes the hash.
        return 31 * super.hashCode() + Values.fieldsHash(BaseTextMaterial.class, this);
    }
}
