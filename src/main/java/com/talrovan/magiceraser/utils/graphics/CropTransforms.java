package com.talrovan.magiceraser.utils.graphics;

import android.graphics.Matrix;

import com.talrovan.magiceraser.models.CropParams;

/** Geometry of a crop: its region (normalized x, y, width, height) turned by its rotation (radians) about its centre. */
public final class CropTransforms {

    private CropTransforms() {
    }

    /** Maps points of the crop's output (0..width*w, 0..height*h pixels) to points of the w x h bitmap. */
    public static Matrix buildCropMatrix(CropParams crop, int bitmapWidth, int bitmapHeight) {
        float outW = bitmapWidth * crop.width;
        float outH = bitmapHeight * crop.height;
        Matrix matrix = new Matrix();
        // Centre the output on the origin, rotate, then move to the crop's centre in bitmap
        // pixels. Example: a 1000 x 800 bitmap with crop (0.1, 0.2, 0.5, 0.5) and no rotation maps
        // output (0, 0) to (100, 160).
        matrix.setTranslate(-outW / 2f, -outH / 2f);
        matrix.postRotate((float) Math.toDegrees(crop.rotation));
        matrix.postTranslate((crop.x + crop.width / 2f) * bitmapWidth, (crop.y + crop.height / 2f) * bitmapHeight);
        return matrix;
    }
}
