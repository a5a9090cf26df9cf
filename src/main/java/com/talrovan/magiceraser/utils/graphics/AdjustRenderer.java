package com.talrovan.magiceraser.utils.graphics;

/** The colour-adjustment stage of the material pipeline: the size its textures are processed at. */
final class AdjustRenderer {

    private AdjustRenderer() {
    }

    /** {@code w} x {@code h} scaled down, keeping the aspect, so that neither side exceeds {@code maxDim}. */
    static int[] fitSize(int w, int h, int maxDim) {
        if (w <= maxDim && h <= maxDim) {
            return new int[]{w, h};
        }
        // Example: 4000 x 3000 with maxDim 2048 gives scale 0.512, so 2048 x 1536. No side drops
        // below 1.
        float scale = maxDim / (float) Math.max(w, h);
        return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }
}
