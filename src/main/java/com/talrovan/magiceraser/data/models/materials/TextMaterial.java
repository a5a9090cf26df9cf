package com.talrovan.magiceraser.data.models.materials;

import android.graphics.Bitmap;

/** A text layer; the canvas keeps the bitmap it last rendered for it (not part of the document). */
public class TextMaterial extends BaseTextMaterial {
    /**
     * Being transient, the bitmap is left out of saved JSON.
     */
    private transient Bitmap renderedBitmap;

    public Bitmap getRenderedBitmap() { return renderedBitmap; }
    public void setRenderedBitmap(Bitmap bitmap) { this.renderedBitmap = bitmap; }

    @Override
    public TextMaterial clone() {
        return (TextMaterial) super.clone();
    }
}
