package com.talrovan.magiceraser.utils.graphics;

import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;

/**
 * Liquify of a reshape warp grid, in Java. Grid nodes live in aspect space (x = u * scale, y = v); each node's
 * warp value is where that point of the image ends up. Strokes are in normalized image coordinates; a stroke
 * acts inside its radius (in height units) with a smooth falloff, one after the other in order.
 */
public final class ReshapeNativeBridge {
    /** Floats per packed stroke: centerX, centerY, deltaX, deltaY, radius, strength, mode ordinal. */
    private static final int STRIDE = 7;
    /** ReshapeStrokes' full-strength push amount: at it the centre follows the drag exactly. */
    private static final float FULL_PUSH = 0.19f;

    private ReshapeNativeBridge() {}

    /**
     * Stroke index n fills out[n*7] to out[n*7+6], so index 2 writes 14..20. The mode goes in as
     * its ordinal, which applyLiquify maps back through ReshapeMode.values(), so the enum order
     * must not change between the two.
     */
    public static void packStroke(float[] out, int index, ReshapeStroke stroke) {
        int o = index * STRIDE;
        out[o] = stroke.centerX;
        out[o + 1] = stroke.centerY;
        out[o + 2] = stroke.deltaX;
        out[o + 3] = stroke.deltaY;
        out[o + 4] = stroke.radius;
        out[o + 5] = stroke.strength;
        out[o + 6] = stroke.mode.ordinal();
    }

    public static void applyLiquify(float scale, int cellsX, int cellsY, float[] baseX, float[] baseY,
                                    float[] warpX, float[] warpY, float[] strokes, int count) {
        // Each axis has cells + 3 nodes, so 4 x 4 cells gives 49. All four arrays must hold at
        // least that many.
        int nodes = (cellsX + 3) * (cellsY + 3);
        ReshapeMode[] modes = ReshapeMode.values();
        for (int s = 0; s < count; s++) {
            int o = s * STRIDE;
            // Only x is scaled into aspect space. y is already in height units, like the radius.
            float cx = strokes[o] * scale, cy = strokes[o + 1];
            float dx = strokes[o + 2] * scale, dy = strokes[o + 3];
            float radius = strokes[o + 4], strength = strokes[o + 5];
            ReshapeMode mode = modes[(int) strokes[o + 6]];
            // Skipping a non-positive radius avoids dividing by zero below.
            if (radius <= 0f) continue;
            for (int i = 0; i < nodes; i++) {
                // Distance is measured from the current warped position, so each stroke acts on
                // the result of the earlier ones.
                float px = warpX[i] - cx, py = warpY[i] - cy;
                float d2 = (px * px + py * py) / (radius * radius);
                if (d2 >= 1f) continue;
                // Falloff is 1 at the centre and 0 at the rim. At half the radius, d2 = 0.25 gives
                // w = 0.5625.
                float w = (1f - d2) * (1f - d2);
                switch (mode) {
                    case PUSH: {
                        // Strength 0.095 moves the centre by half the drag. Any strength of 0.19
                        // or more follows it fully.
                        float k = w * Math.min(1f, strength / FULL_PUSH);
                        warpX[i] += dx * k;
                        warpY[i] += dy * k;
                        break;
                    }
                    case SWELL:
                    case BLOAT:
                    case PINCH: {
                        // PINCH always pulls toward the centre and BLOAT always pushes out. SWELL
                        // keeps the sign it was given.
                        float signed = mode == ReshapeMode.PINCH ? -Math.abs(strength)
                                : mode == ReshapeMode.BLOAT ? Math.abs(strength) : strength;
                        float k = signed * w * 0.5f;
                        warpX[i] += px * k;
                        warpY[i] += py * k;
                        break;
                    }
                    case TWIRL: {
                        // Strength is the turn in degrees at the centre, easing to none at the
                        // rim.
                        double a = Math.toRadians(strength * w);
                        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
                        warpX[i] = cx + px * cos - py * sin;
                        warpY[i] = cy + px * sin + py * cos;
                        break;
                    }
                    case RESTORE: {
                        // Capped at 1 so a node never overshoots its base position.
                        float k = Math.min(1f, strength * w);
                        warpX[i] += (baseX[i] - warpX[i]) * k;
                        warpY[i] += (baseY[i] - warpY[i]) * k;
                        break;
                    }
                }
            }
        }
    }
}
