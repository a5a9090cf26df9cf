package com.talrovan.magiceraser.data.models.materials;

/** A photo placed in a collage cell; its crop is refitted to the cell when the photo changes. */
public class CollageImageMaterial extends ImageMaterial {
    @Override
    public CollageImageMaterial clone() {
        // No fields of its own; ImageMaterial's clone does the copying.
        return (CollageImageMaterial) super.clone();
    }
}
