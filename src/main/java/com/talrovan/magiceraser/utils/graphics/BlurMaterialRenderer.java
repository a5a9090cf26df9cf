package com.talrovan.magiceraser.utils.graphics;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;

import java.util.Objects;

/** The blur stage of the material pipeline: the hash of everything its output texture depends on. */
final class BlurMaterialRenderer {

    private BlurMaterialRenderer() {
    }

    /** Adjustments and filter, plus the blur parameters. */
    static long computeParamsHash(ImageMaterial material) {
        // Any blur field that changes the output must be folded in here too, or a cached texture
        // would be reused for new settings.
        long h = MaterialHasher.adjustHash(material);
        VisibleParams v = material.getVisibleParams();
        h = h * 31L + Objects.hashCode(v.blurType);
        // Hashes use bit patterns, not values, so 0.0f and -0.0f hash differently.
        h = h * 31L + Float.floatToIntBits(v.blurRadius);
        h = h * 31L + Float.floatToIntBits(v.blurAmount);
        h = h * 31L + Float.floatToIntBits(v.blurAngle);
        h = h * 31L + Float.floatToIntBits(v.blurCenterX);
        h = h * 31L + Float.floatToIntBits(v.blurCenterY);
        return h;
    }
}
