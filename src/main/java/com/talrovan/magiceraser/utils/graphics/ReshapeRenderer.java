/*
 * Folds a material's committed reshape strokes into one long so a cache can tell whether the warp
 * needs rebuilding; the same strokes in the same order always give the same value.
 */
package com.talrovan.magiceraser.utils.graphics;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;

/** The reshape (liquify) stage of the material pipeline: the hash of the committed strokes its warp depends on. */
final class ReshapeRenderer {

    private ReshapeRenderer() {
    }

    static long getStrokesHash(ImageMaterial material) {
        ReshapeParams params = material.getReshapeParams();
        if (params == null || params.strokes == null) {
            return 0L;
        }
        // Seeding with the count and mixing every field in turn makes the hash depend on stroke
        // order; no params, no list and an empty list all give 0.
        long h = params.strokes.size();
        for (ReshapeStroke s : params.strokes) {
            h = h * 31L + Float.floatToIntBits(s.centerX);
            h = h * 31L + Float.floatToIntBits(s.centerY);
            h = h * 31L + Float.floatToIntBits(s.deltaX);
            h = h * 31L + Float.floatToIntBits(s.deltaY);
            h = h * 31L + Float.floatToIntBits(s.radius);
            h = h * 31L + Float.floatToIntBits(s.strength);
            // A missing mode mixes in -1, which no ordinal equals.
            h = h * 31L + (s.mode == null ? -1 : s.mode.ordinal());
        }
        return h;
    }
}
