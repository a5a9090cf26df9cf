package com.talrovan.magiceraser.utils.graphics;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.models.AdjustParams;

import java.util.Objects;

/** Hashes of the material state that a filtered texture depends on, for the renderers' caches. */
final class MaterialHasher {

    private MaterialHasher() {
    }

    /** Colour adjustments and the applied filter (LUT and level). */
    static long adjustHash(ImageMaterial material) {
        AdjustParams adjust = material.getAdjustParams();
        // A null AdjustParams counts as 0. The filter flag, LUT key and level are each folded in
        // with multiplier 31, so a change to any of them reaches the key.
        long h = adjust == null ? 0 : adjust.hashCode();
        h = h * 31L + (material.hasFilterApplied ? 1 : 0);
        h = h * 31L + Objects.hashCode(material.lastLutKey);
        h = h * 31L + material.lastFilterLevel;
        return h;
    }
}
