/*
 * Describes a two-color gradient layer whose start color, end color and angle are fixed at
 * construction, with its size kept in the inherited visible parameters. Cloning reuses the base
 * class copy, and equality and hashing add the three gradient values to the base class fields.
 */
package com.talrovan.magiceraser.data.models.materials;

import com.talrovan.magiceraser.data.models.features.CanScaleEdge;

import java.util.Objects;

public class GradientMaterial extends MaterialBase implements CanScaleEdge {
    public final int startColor;
    public final int endColor;
    
    public final float angle;

    public GradientMaterial() {
        this.startColor = 0;
        this.endColor = 0;
        this.angle = 0;
    }

    public GradientMaterial(int startColor, int endColor, float angle, int width, int height) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.angle = angle;
        
        // Set into VisibleParams
        getVisibleParams().width = width;
        getVisibleParams().height = height;
        // Only this sized constructor forces layer index 0; the no-argument one leaves whatever
        // the base class sets.
        this.layerIndex = 0;
    }

    @Override
    public MaterialBase clone() {
        return (GradientMaterial) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        GradientMaterial that = (GradientMaterial) o;
        // Float.compare rather than == treats NaN angles as equal and tells 0.0 from -0.0,
        // matching how Objects.hash boxes the angle in hashCode.
        return startColor == that.startColor && endColor == that.endColor && Float.compare(that.angle, angle) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), startColor, endColor, angle);
    }
}
