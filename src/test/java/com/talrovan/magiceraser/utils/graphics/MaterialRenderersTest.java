/*
 * Checks two renderer paths on an ImageMaterial layer. The effects pass in MaterialImageRenderer
 * must leave EditRenderer's MVP matrix mapping a unit quad onto the layer's placed rectangle.
 * PartialEditRenderer.hashMaterial must give a cache key that stays the same for an unchanged
 * layer and changes with control-point position, crop, blur and brightness adjustment.
 */
package com.talrovan.magiceraser.utils.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.opengl.Matrix;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.CropParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialRenderersTest {

    @Test
    public void effectsPassPlacesTheLayerThroughTheRendererMatrices() {
        EditRenderer renderer = new EditRenderer();
        renderer.setView(200, 100, 1f, 1f);
        ImageMaterial layer = new ImageMaterial();
        VisibleParams v = layer.getVisibleParams();
        v.x = 50f;
        v.y = 25f;
        v.width = 20;
        v.height = 10;
        v.blurRadius = 30f; // blur: the main program's path

        // The assertion reads the MVP matrix that the renderer still holds after this draw call,
        // so it depends on this pass having set that matrix for the layer.
        new MaterialImageRenderer().drawMaterialWithEffects(renderer, layer, 1, false);

        float[] corner = new float[4];
        // (0.5, 0.5) is a corner of a unit quad centred on the origin. 0.6 equals (50 + 20 / 2) /
        // (200 / 2) horizontally and (25 + 10 / 2) / (100 / 2) vertically: the layer's offset plus
        // half its size, divided by half the view.
        Matrix.multiplyMV(corner, 0, renderer.getMvpMatrix(), 0, new float[]{0.5f, 0.5f, 0f, 1f}, 0);
        assertArrayEquals(new float[]{0.6f, 0.6f}, new float[]{corner[0], corner[1]}, 1e-5f);
    }

    @Test
    public void partialEditCacheKeyFollowsPointsCropBlurAndAdjustments() {
        ImageMaterial layer = new ImageMaterial();
        List<ControlPoint> points = new ArrayList<>();
        ControlPoint point = new ControlPoint();
        point.brightness = 0.3f;
        points.add(point);
        layer.setPartialEditPoints(points);
        long base = PartialEditRenderer.hashMaterial(layer);
        assertEquals(base, PartialEditRenderer.hashMaterial(layer));

        // Each step changes one input and compares only with the key just before it, so each input
        // is shown to reach the hash on its own.
        point.posX = 0.4f;
        long moved = PartialEditRenderer.hashMaterial(layer);
        assertNotEquals(base, moved);
        layer.setCropParams(new CropParams(0.1f, 0f, 0.5f, 1f));
        long cropped = PartialEditRenderer.hashMaterial(layer);
        assertNotEquals(moved, cropped);
        layer.getVisibleParams().blurRadius = 12f;
        long blurred = PartialEditRenderer.hashMaterial(layer);
        assertNotEquals(cropped, blurred);
        layer.getAdjustParams().setBrightness(70);
        assertNotEquals(blurred, PartialEditRenderer.hashMaterial(layer));
    }
}
