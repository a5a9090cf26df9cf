/*
 * Gives a layer of one solid colour its single colour field on top of the shared base state; clone
 * needs nothing beyond the base's deep copy.
 */
package com.talrovan.magiceraser.data.models.materials;

import com.talrovan.magiceraser.data.models.Values;

/** A layer filled with one colour (usually the background). */
public class ColorMaterial extends MaterialBase {
    public int color;

    public ColorMaterial() {}

    public ColorMaterial(int color, int width, int height) {
        super(width, height);
        this.color = color;
    }

    @Override
    public ColorMaterial clone() {
        return (ColorMaterial) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Values.fieldsEqual(ColorMaterial.class, this, o);
    }

    @Override
    public int hashCode() {
        // color is the only field declared here, so adding it directly matches the fields equals
        // compares.
        return 31 * super.hashCode() + color;
    }
}
