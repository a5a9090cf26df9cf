/*
 * Draws editor materials as textured quads with OpenGL ES 2.0 and builds outline textures for them
 * on the CPU. drawMaterialWithEffects is the main entry: it first draws an outline texture for
 * image materials whose image state has outlines enabled, then either hands off to drawMaterial on
 * the light program or sets blur, adjustment, shape, outline and crop uniforms on the main program
 * itself. Every draw path builds the same translate-rotate-scale model matrix in the renderer's
 * shared scratch matrices and feeds an interleaved position/texcoord buffer to a four-vertex
 * triangle strip. Outline bitmaps are rasterized natively when possible, else with Canvas, then
 * padded and uploaded. Each texture is kept per material id until its cache key changes. All GL
 * calls need a current context on the calling thread.
 */
package com.talrovan.magiceraser.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.AdjustParams;
import com.talrovan.magiceraser.models.CropParams;

import render.ImageState;
import render.OffscreenTextureRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no GL state of its own apart from the outline texture cache; programs, matrices, sizes and
 * helper calls all come from the EditRenderer passed to each method.
 */
final class MaterialImageRenderer {
    /**
     * Sent as the main program's color matrix so that stage leaves colors unchanged; the identity
     * reads the same in row- or column-major order, so the transpose flag does not matter.
     */
    private static final float[] IDENTITY_MATRIX = {
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    };

    /**
     * An uploaded outline texture plus the key it was built from; scaleX and scaleY hold the
     * padding as a fraction of the processed bitmap's width and height, which drawOutlineTexture
     * adds to each half of the unit quad.
     */
    private static final class CachedTexture {
        int textureId;
        String cacheKey;
        float scaleX;
        float scaleY;
    }

    /**
     * One entry per material id, so a rebuilt outline replaces and deletes the earlier texture of
     * the same material instead of adding another.
     */
    private final Map<String, CachedTexture> textureCache = new HashMap<>();
    /**
     * Two-float output reused by each applyRotationUniforms call so no array is allocated per
     * draw.
     */
    private final float[] edgeScaleScratch = new float[2];

    /**
     * Draws one material with the light program: alpha, a tint for replaceable materials, and for
     * images rounded corners, border, crop and rotation edge smoothing. When the light program has
     * id 0 it only binds the main program and returns without drawing anything.
     */
    void drawMaterial(EditRenderer renderer, MaterialBase material, int textureId, ImageState lutState) {
        if (renderer.getLightProgram().programId == 0) {
            GLES20.glUseProgram(renderer.getMainProgram().programId);
            return;
        }

        VisibleParams params = renderer.getVisibleParams(material);
        // Flip signs are folded into the scale, so a flipped material mirrors about its own center
        // rather than around the translated position.
        float flipX = params.hFlip ? -1.0f : 1.0f;
        float flipY = params.vFlip ? -1.0f : 1.0f;

        float[] modelMatrix = renderer.getModelMatrix();
        float[] viewMatrix = renderer.getViewMatrix();
        float[] projectionMatrix = renderer.getProjectionMatrix();
        float[] mvpMatrix = renderer.getMvpMatrix();

        // Android's Matrix calls post-multiply, giving model = T·R·S: each unit-quad vertex is
        // first scaled to width × height, then rotated by params.rotation degrees about the
        // origin, then moved to (x, y). Example: width 200 and scaleX 0.5 give a quad 100 units
        // wide.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, params.x, params.y, 0f);
        Matrix.rotateM(modelMatrix, 0, params.rotation, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, params.scaleX * flipX * params.width, params.scaleY * flipY * params.height, 1f);

        // multiplyMM must not write into one of its inputs, so view·model goes into mvpMatrix,
        // projection·(view·model) is written back into modelMatrix, and the result is copied to
        // mvpMatrix. Both shared arrays are scratch and hold no model matrix afterwards.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        System.arraycopy(modelMatrix, 0, mvpMatrix, 0, 16);

        GLES20.glUseProgram(renderer.getLightProgram().programId);
        GLES20.glUniformMatrix4fv(renderer.getLightProgram().mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(renderer.getLightProgram().alphaHandle, params.alpha);
        // Replaceable materials get a grey 0.2 tint with alpha 1; all other materials get zeros.
        if (material.isReplaceable()) {
            GLES20.glUniform4f(renderer.getLightProgram().replaceTintHandle, 0.2f, 0.2f, 0.2f, 1.0f);
        } else {
            GLES20.glUniform4f(renderer.getLightProgram().replaceTintHandle, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        float cornerRadiusPx = 0f;
        float halfWidthPx = 0f;
        float halfHeightPx = 0f;
        float borderWidthPx = 0f;
        int borderColor = 0;
        CropParams cropParams = null;

        // Only image materials get shape values; other materials send the zero defaults for
        // radius, half-size, border width and border color.
        if (material instanceof ImageMaterial) {
            // Half sizes use the absolute on-screen extent, ignoring flips. Example: width 300
            // with scaleX -2 gives halfWidthPx 300.
            float sx = Math.abs(params.width * params.scaleX);
            float sy = Math.abs(params.height * params.scaleY);
            halfWidthPx = Math.max(0f, sx * 0.5f);
            halfHeightPx = Math.max(0f, sy * 0.5f);

            // Radius and border follow the smaller absolute scale so they stay even under
            // non-uniform scaling; a zero, negative or non-finite result falls back to 1. Example:
            // scaleX 2, scaleY -0.5 and cornerRadius 20 give a radius of 10.
            float baseScale = Math.min(Math.abs(params.scaleX), Math.abs(params.scaleY));
            if (!Float.isFinite(baseScale) || baseScale <= 0f) {
                baseScale = 1f;
            }

            cornerRadiusPx = Math.max(0f, params.cornerRadius) * baseScale;
            // A border is sent only when enabled with a positive size; otherwise width and color
            // stay 0.
            if (params.borderEnabled && params.borderSize > 0f) {
                borderWidthPx = params.borderSize * baseScale;
                borderColor = params.borderColor;
            }
            cropParams = ((ImageMaterial) material).getCropParams();
        }

        GLES20.glUniform1f(renderer.getLightProgram().cornerRadiusHandle, cornerRadiusPx);
        GLES20.glUniform2f(renderer.getLightProgram().halfSizeHandle, halfWidthPx, halfHeightPx);
        GLES20.glUniform1f(renderer.getLightProgram().borderWidthHandle, borderWidthPx);
        // Unpacks the ARGB int into RGBA floats. Example: 0xFF336699 becomes (0.2, 0.4, 0.6, 1.0).
        GLES20.glUniform4f(
            renderer.getLightProgram().borderColorHandle,
            ((borderColor >> 16) & 0xFF) / 255f,
            ((borderColor >> 8) & 0xFF) / 255f,
            (borderColor & 0xFF) / 255f,
            ((borderColor >> 24) & 0xFF) / 255f
        );
        // Edge smoothing for rotation is switched off whenever the material needs a rounded clip
        // or a visible border.
        applyRotationUniforms(renderer.getLightProgram().rotationAaHandle, renderer.getLightProgram().edgeScaleHandle, renderer, params, needsRoundedClip(material, params));
        // Non-image materials pass a null crop and aspect 1, which resets the crop uniforms.
        applyCropUniforms(
            renderer,
            cropParams,
            material instanceof ImageMaterial ? getMaterialAspect(renderer, (ImageMaterial) material) : 1f
        );

        // Texture unit 0 is used, and the sampler uniform is set to match it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(renderer.getLightProgram().textureHandle, 0);

        // Non-image materials draw the renderer's shared quad; image materials always get a newly
        // allocated buffer.
        FloatBuffer vertexBuffer = renderer.getQuadVertices();
        if (material instanceof ImageMaterial) {
            ImageMaterial imageMaterial = (ImageMaterial) material;
            // A non-identity crop maps the quad onto the crop rectangle with no padding; otherwise
            // the quad is widened on each side by half a screen pixel, expressed as a fraction of
            // the quad width by toUnitsX.
            if (cropParams != null && !cropParams.isIdentity()) {
                vertexBuffer = buildCroppedQuad(
                    cropParams,
                    getMaterialAspect(renderer, imageMaterial),
                    0f,
                    0f
                );
            } else {
                vertexBuffer = buildQuadVertices(toUnitsX(renderer, 0.5f, params), 0f);
            }
        }
        ((Buffer) vertexBuffer).position(0);
        // The buffer interleaves x, y, u, v floats: stride 16 bytes, positions from float 0 and
        // texture coordinates from float 2, which is why the buffer position is set before each
        // pointer call.
        GLES20.glVertexAttribPointer(renderer.getLightProgram().positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getLightProgram().positionHandle);

        ((Buffer) vertexBuffer).position(2);
        GLES20.glVertexAttribPointer(renderer.getLightProgram().texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getLightProgram().texCoordHandle);

        // Vertices run top-left, top-right, bottom-left, bottom-right, which a triangle strip
        // turns into the quad; both attribute arrays are disabled afterwards so none stays enabled
        // on this temporary buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(renderer.getLightProgram().positionHandle);
        GLES20.glDisableVertexAttribArray(renderer.getLightProgram().texCoordHandle);
    }

    /**
     * Order matters: for image materials with outlines enabled the outline texture is drawn first
     * so the material lands on top of it. Then the light program is used when the image-state
     * helper allows it; otherwise the main program gets every uniform below. Color materials are
     * first rendered off screen, and that result replaces the texture.
     */
    void drawMaterialWithEffects(EditRenderer renderer, MaterialBase material, int textureId, boolean renderingThumbnail) {
        ImageState lutState = renderer.getImageStates().stateFor(material);
        if (lutState.outlineEnabled && material instanceof ImageMaterial) {
            drawImageMaterial(renderer, (ImageMaterial) material, textureId, renderingThumbnail, lutState);
        }

        if (renderer.getImageStates().shouldUseLightProgram(lutState, renderingThumbnail)) {
            drawMaterial(renderer, material, textureId, lutState);
            return;
        }

        // From here on the main program is bound, and every uniform below belongs to it.
        GLES20.glUseProgram(renderer.getMainProgram().programId);

        VisibleParams params = renderer.getVisibleParams(material);
        float flipX = params.hFlip ? -1.0f : 1.0f;
        float flipY = params.vFlip ? -1.0f : 1.0f;

        float[] modelMatrix = renderer.getModelMatrix();
        float[] viewMatrix = renderer.getViewMatrix();
        float[] projectionMatrix = renderer.getProjectionMatrix();
        float[] mvpMatrix = renderer.getMvpMatrix();

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, params.x, params.y, 0f);
        Matrix.rotateM(modelMatrix, 0, params.rotation, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, params.scaleX * flipX * params.width, params.scaleY * flipY * params.height, 1f);

        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        System.arraycopy(modelMatrix, 0, mvpMatrix, 0, 16);
        GLES20.glUniformMatrix4fv(renderer.getMainProgram().mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(renderer.getMainProgram().alphaHandle, params.alpha);
        if (material.isReplaceable()) {
            GLES20.glUniform4f(renderer.getMainProgram().replaceTintHandle, 0.2f, 0.2f, 0.2f, 1.0f);
        } else {
            GLES20.glUniform4f(renderer.getMainProgram().replaceTintHandle, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        // May be swapped for the off-screen result of a color material further down.
        int overlayTexture = textureId;
        float blurRadius = 0f;
        float blurAmount = 0f;
        float blurType = renderer.getDefaultBlurType();
        float blurAngle = 0f;
        float blurCenterX = 0.5f;
        float blurCenterY = 0.5f;

        // Blur applies only to image and color materials; all others keep radius 0, center 0.5 and
        // the renderer's default type.
        if (material instanceof ImageMaterial || material instanceof ColorMaterial) {
            blurRadius = Math.max(0f, params.blurRadius);
            blurAmount = Math.max(0f, params.blurAmount);
            blurAngle = params.blurAngle;
            blurCenterX = params.blurCenterX;
            blurCenterY = params.blurCenterY;
            blurType = resolveBlendType(renderer, params.blurType);
            // For the default blur type a missing radius takes the amount. Example: radius 0 and
            // amount 12 give radius 12 and strength 12.
            if (blurType == renderer.getDefaultBlurType() && blurRadius <= 0f) {
                blurRadius = blurAmount;
            }
        }

        // Strength is the larger of amount and radius; the blur center is clamped into 0..1 when
        // sent.
        float effectStrength = Math.max(blurAmount, blurRadius);
        GLES20.glUniform1f(renderer.getMainProgram().blurRadiusHandle, blurRadius);
        GLES20.glUniform1f(renderer.getMainProgram().blurStrengthHandle, effectStrength);
        GLES20.glUniform1f(renderer.getMainProgram().blurAngleHandle, blurAngle);
        GLES20.glUniform2f(renderer.getMainProgram().blurCenterHandle,
            Math.max(0f, Math.min(blurCenterX, 1f)),
            Math.max(0f, Math.min(blurCenterY, 1f)));
        GLES20.glUniform1f(renderer.getMainProgram().blurTypeHandle, blurType);
        GLES20.glUniform1f(renderer.getMainProgram().blurScaleHandle, 1f);

        renderer.applyBlurState();

        // Neutral defaults (0 for offsets, 1 for contrast, saturation and highlight) are sent for
        // anything that is not an image material with adjust params.
        float brightnessValue = 0f;
        float exposureValue = 0f;
        float contrastValue = 1f;
        float saturationValue = 1f;
        float shadowValue = 0f;
        float highlightValue = 1f;
        float fadeValue = 0f;
        float ambianceValue = 0f;
        AdjustParams adjustParams = material.getAdjustParams();
        if (adjustParams != null && material instanceof ImageMaterial) {
            // Each raw integer goes through clampAdjustValue, which passes it together with these
            // range bounds to EditRenderer.interpolate.
            brightnessValue = clampAdjustValue(adjustParams.getBrightness(), -0.4f, 0.4f);
            exposureValue = clampAdjustValue(adjustParams.getExposure(), -2f, 2f);
            contrastValue = clampAdjustValue(adjustParams.getContrast(), 0.4f, 1.6f);
            saturationValue = clampAdjustValue(adjustParams.getSaturation(), 0f, 2f);
            shadowValue = clampAdjustValue(adjustParams.getShadow(), 0f, 1f);
            highlightValue = clampAdjustValue(adjustParams.getHighLight(), 0f, 1f);
            fadeValue = clampAdjustValue(adjustParams.getFade(), 0f, 1f);
            ambianceValue = clampAdjustValue(adjustParams.getAmbiance(), -1f, 1f);
        }
        GLES20.glUniform1f(renderer.getMainProgram().brightnessHandle, brightnessValue);
        GLES20.glUniform1f(renderer.getMainProgram().exposureHandle, exposureValue);
        GLES20.glUniform1f(renderer.getMainProgram().contrastHandle, contrastValue);
        GLES20.glUniform1f(renderer.getMainProgram().saturationHandle, saturationValue);
        GLES20.glUniform1f(renderer.getMainProgram().shadowHandle, shadowValue);
        GLES20.glUniform1f(renderer.getMainProgram().highlightHandle, highlightValue);
        GLES20.glUniform1f(renderer.getMainProgram().fadeHandle, fadeValue);
        GLES20.glUniform1f(renderer.getMainProgram().ambianceHandle, ambianceValue);

        GLES20.glUniformMatrix4fv(renderer.getMainProgram().colorMatrixHandle, 1, false, IDENTITY_MATRIX, 0);

        // Same shape computation as in drawMaterial, here sent to the main program's handles.
        float cornerRadiusPx = 0f;
        float halfWidthPx = 0f;
        float halfHeightPx = 0f;
        float borderWidthPx = 0f;
        int borderColor = 0;

        if (material instanceof ImageMaterial) {
            float sx = Math.abs(params.width * params.scaleX);
            float sy = Math.abs(params.height * params.scaleY);
            halfWidthPx = Math.max(0f, sx * 0.5f);
            halfHeightPx = Math.max(0f, sy * 0.5f);

            float baseScale = Math.min(Math.abs(params.scaleX), Math.abs(params.scaleY));
            if (!Float.isFinite(baseScale) || baseScale <= 0f) {
                baseScale = 1f;
            }

            cornerRadiusPx = Math.max(0f, params.cornerRadius) * baseScale;
            if (params.borderEnabled && params.borderSize > 0f) {
                borderWidthPx = params.borderSize * baseScale;
                borderColor = params.borderColor;
            }
        }

        GLES20.glUniform1f(renderer.getMainProgram().cornerRadiusHandle, cornerRadiusPx);
        GLES20.glUniform2f(renderer.getMainProgram().halfSizeHandle, halfWidthPx, halfHeightPx);
        GLES20.glUniform1f(renderer.getMainProgram().borderWidthHandle, borderWidthPx);
        GLES20.glUniform4f(
            renderer.getMainProgram().borderColorHandle,
            ((borderColor >> 16) & 0xFF) / 255f,
            ((borderColor >> 8) & 0xFF) / 255f,
            (borderColor & 0xFF) / 255f,
            ((borderColor >> 24) & 0xFF) / 255f
        );
        applyRotationUniforms(renderer.getMainProgram().rotationAaHandle, renderer.getMainProgram().edgeScaleHandle, renderer, params, needsRoundedClip(material, params));

        CropParams outlineCrop = null;
        float outlineR = 0f;
        float outlineG = 0f;
        float outlineB = 0f;
        // Image materials get the outline color (also used as the glow color, alpha forced to 1)
        // and the outline type, but width, blur, smoothing, distance, glow size and glow strength
        // are all sent as 0; the outline itself is drawn by drawImageMaterial before this pass.
        if (material instanceof ImageMaterial) {
            int oc = params.outlineColor;
            outlineR = ((oc >> 16) & 0xFF) / 255f;
            outlineG = ((oc >> 8) & 0xFF) / 255f;
            outlineB = (oc & 0xFF) / 255f;
            GLES20.glUniform4f(renderer.getMainProgram().outlineColorHandle, outlineR, outlineG, outlineB, 1.0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineWidthHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineTypeHandle, params.outlineType);
            GLES20.glUniform1f(renderer.getMainProgram().outlineBlurHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineSmoothHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineDistanceHandle, 0f);
            GLES20.glUniform4f(renderer.getMainProgram().glowColorHandle, outlineR, outlineG, outlineB, 1.0f);
            GLES20.glUniform1f(renderer.getMainProgram().glowSizeHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().glowStrengthHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineOpacityHandle, 1f);
            outlineCrop = ((ImageMaterial) material).getCropParams();
        } else {
            GLES20.glUniform1f(renderer.getMainProgram().outlineWidthHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineTypeHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineBlurHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineSmoothHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().outlineDistanceHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().glowStrengthHandle, 0f);
            GLES20.glUniform1f(renderer.getMainProgram().glowSizeHandle, 0f);
        }

        // The main program's crop is set through the renderer; only image materials pass a crop
        // and their aspect.
        renderer.setCropUniforms(
            outlineCrop,
            material instanceof ImageMaterial ? getMaterialAspect(renderer, (ImageMaterial) material) : 1f
        );

        // Color materials are rendered off screen at their absolute size, at least 1×1; a result
        // of 0 keeps the original texture.
        if (!(material instanceof ImageMaterial) && (material instanceof ColorMaterial)) {
            int sourceWidth = Math.max(1, Math.abs(params.width));
            int sourceHeight = Math.max(1, Math.abs(params.height));
            int offscreenTexture = OffscreenTextureRenderer.render(
                renderer.getFramebuffers(),
                renderer.getBlurProgram(),
                renderer.getCompositeProgram(),
                renderer.getColorProgram(),
                renderer.getMainProgram(),
                params,
                textureId,
                sourceWidth,
                sourceHeight,
                renderer.getSurfaceSize(),
                false
            );
            if (offscreenTexture != 0) {
                overlayTexture = offscreenTexture;
            }
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glUniform1i(renderer.getMainProgram().textureHandle, 0);

        FloatBuffer vertexBuffer = renderer.getQuadVertices();
        // Image quads are padded by the outline extent, converted from pixels into fractions of
        // the on-screen quad width and height.
        if (material instanceof ImageMaterial) {
            ImageMaterial imageMaterial = (ImageMaterial) material;
            float outlineExtent = computeOutlineExtent(params);
            float padU = 0f;
            float padV = 0f;
            if (outlineExtent > 0f) {
                padU = toUnitsX(renderer, outlineExtent, params);
                padV = toUnitsY(renderer, outlineExtent, params);
            }
            if (outlineCrop != null && !outlineCrop.isIdentity()) {
                vertexBuffer = buildCroppedQuad(
                    outlineCrop,
                    getMaterialAspect(renderer, imageMaterial),
                    padU,
                    padV
                );
            } else {
                // Without a crop the horizontal pad is at least half a pixel, while the vertical
                // pad is the outline pad alone. Example: extent 0 on a quad 200 pixels wide gives
                // padU 0 and a half-expansion of 0.0025.
                float baseHalfExpansionU = toUnitsX(renderer, 0.5f, params);
                float halfExpansionU = Math.max(padU, baseHalfExpansionU);
                vertexBuffer = buildQuadVertices(halfExpansionU, padV);
            }
        }
        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(renderer.getMainProgram().positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getMainProgram().positionHandle);

        ((Buffer) vertexBuffer).position(2);
        GLES20.glVertexAttribPointer(renderer.getMainProgram().texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getMainProgram().texCoordHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws the cached or newly built outline texture under a material with the light program. It
     * returns early when the light program is missing, when thickness is not positive, or when no
     * source bitmap can be found. The model matrix matches the material's, so the outline lines up
     * with it.
     */
    void drawOutlineTexture(EditRenderer renderer, MaterialBase material, Bitmap fallbackBitmap, int textureId, boolean renderingThumbnail) {
        if (renderer.getLightProgram().programId == 0) {
            return;
        }

        VisibleParams params = renderer.getVisibleParams(material);
        CachedTexture bitmapOutline = buildOutlineTexture(renderer, material, fallbackBitmap, textureId, renderingThumbnail);
        if (bitmapOutline == null || bitmapOutline.textureId == 0) {
            return;
        }

        float flipX = params.hFlip ? -1.0f : 1.0f;
        float flipY = params.vFlip ? -1.0f : 1.0f;

        float[] modelMatrix = renderer.getModelMatrix();
        float[] viewMatrix = renderer.getViewMatrix();
        float[] projectionMatrix = renderer.getProjectionMatrix();
        float[] mvpMatrix = renderer.getMvpMatrix();

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, params.x, params.y, 0f);
        Matrix.rotateM(modelMatrix, 0, params.rotation, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, params.scaleX * flipX * params.width, params.scaleY * flipY * params.height, 1f);

        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        System.arraycopy(modelMatrix, 0, mvpMatrix, 0, 16);

        // Uniforms keep their values from the program's last draw, so every shape, crop and
        // rotation uniform is reset to neutral and the outline draws as a plain quad with only the
        // material's alpha.
        GLES20.glUseProgram(renderer.getLightProgram().programId);
        GLES20.glUniformMatrix4fv(renderer.getLightProgram().mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(renderer.getLightProgram().alphaHandle, params.alpha);
        GLES20.glUniform4f(renderer.getLightProgram().replaceTintHandle, 0f, 0f, 0f, 0f);
        GLES20.glUniform1f(renderer.getLightProgram().cornerRadiusHandle, 0f);
        GLES20.glUniform2f(renderer.getLightProgram().halfSizeHandle, 0f, 0f);
        GLES20.glUniform1f(renderer.getLightProgram().borderWidthHandle, 0f);
        GLES20.glUniform4f(renderer.getLightProgram().borderColorHandle, 0f, 0f, 0f, 0f);
        GLES20.glUniform1f(renderer.getLightProgram().cropEnabledHandle, 0f);
        GLES20.glUniform4f(renderer.getLightProgram().cropRectHandle, 0f, 0f, 1f, 1f);
        GLES20.glUniform1f(renderer.getLightProgram().cropRotationHandle, 0f);
        GLES20.glUniform1f(renderer.getLightProgram().cropAspectHandle, 1f);
        GLES20.glUniform1f(renderer.getLightProgram().rotationAaHandle, 0f);
        GLES20.glUniform2f(renderer.getLightProgram().edgeScaleHandle, 0f, 0f);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapOutline.textureId);
        GLES20.glUniform1i(renderer.getLightProgram().textureHandle, 0);

        // Texture coordinates stay 0..1 while positions grow by the padding fraction, so the
        // padded bitmap keeps its scale. Example: a 200 px wide source with padding 20 gives a 240
        // px bitmap, scaleX 0.1 and a quad 1.2 wide, matching 240/200.
        FloatBuffer vertexBuffer = buildTexturedQuad(bitmapOutline.scaleX, bitmapOutline.scaleY);
        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(renderer.getLightProgram().positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getLightProgram().positionHandle);
        ((Buffer) vertexBuffer).position(2);
        GLES20.glVertexAttribPointer(renderer.getLightProgram().texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.getLightProgram().texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(renderer.getLightProgram().positionHandle);
        GLES20.glDisableVertexAttribArray(renderer.getLightProgram().texCoordHandle);
    }

    /**
     * Used by drawMaterialWithEffects for image materials; it passes no fallback bitmap, so the
     * source becomes a read-back of textureId or the material's own bitmap.
     */
    void drawImageMaterial(EditRenderer renderer, ImageMaterial material, int textureId, boolean renderingThumbnail, ImageState lutState) {
        drawOutlineTexture(renderer, material, null, textureId, renderingThumbnail);
    }

    /**
     * True only for image materials with a positive corner radius, or with an enabled
     * positive-size border whose color alpha byte is non-zero.
     */
    private static boolean needsRoundedClip(MaterialBase material, VisibleParams params) {
        if (!(material instanceof ImageMaterial)) {
            return false;
        }
        if (params.cornerRadius > 0f) {
            return true;
        }
        return params.borderEnabled
            && params.borderSize > 0f
            && ((params.borderColor >>> 24) & 0xFF) > 0;
    }

    /**
     * Angles within 0.5° of a multiple of 90 count as axis-aligned. Example: 90.3 wraps to 0.3 and
     * gives false; -135 wraps to 45 and gives true.
     */
    private static boolean isNotAxisAligned(float rotationDegrees) {
        float wrapped = Math.abs(rotationDegrees) % 90f;
        return wrapped > 0.5f && wrapped < 89.5f;
    }

    /**
     * Enables edge smoothing only for rotated quads without a rounded clip; when it is off the
     * edge scale is zeroed, so no value from the previous material stays in the uniform.
     */
    private void applyRotationUniforms(int enabledLocation, int edgeScaleLocation, EditRenderer renderer, VisibleParams params, boolean skipActiveClip) {
        boolean rotationActive = !skipActiveClip && isNotAxisAligned(params.rotation);
        GLES20.glUniform1f(enabledLocation, rotationActive ? 1f : 0f);
        if (!rotationActive) {
            GLES20.glUniform2f(edgeScaleLocation, 0f, 0f);
            return;
        }
        computeEdgeScale(renderer, params, edgeScaleScratch);
        GLES20.glUniform2f(edgeScaleLocation, edgeScaleScratch[0], edgeScaleScratch[1]);
    }

    /**
     * Writes only the light program's crop uniforms; a null or identity crop turns cropping off
     * and resets the rect to the full 0..1 texture, rotation 0 and aspect 1. A zero, negative or
     * non-finite aspect is sent as 1.
     */
    private void applyCropUniforms(EditRenderer renderer, CropParams cropParams, float imageAspect) {
        float safeAspect = Float.isFinite(imageAspect) && imageAspect > 0f ? imageAspect : 1f;
        if (cropParams == null || cropParams.isIdentity()) {
            GLES20.glUniform1f(renderer.getLightProgram().cropEnabledHandle, 0f);
            GLES20.glUniform4f(renderer.getLightProgram().cropRectHandle, 0f, 0f, 1f, 1f);
            GLES20.glUniform1f(renderer.getLightProgram().cropRotationHandle, 0f);
            GLES20.glUniform1f(renderer.getLightProgram().cropAspectHandle, 1f);
            return;
        }

        GLES20.glUniform1f(renderer.getLightProgram().cropEnabledHandle, 1f);
        GLES20.glUniform4f(renderer.getLightProgram().cropRectHandle, cropParams.x, cropParams.y, cropParams.width, cropParams.height);
        GLES20.glUniform1f(renderer.getLightProgram().cropRotationHandle, cropParams.rotation);
        GLES20.glUniform1f(renderer.getLightProgram().cropAspectHandle, safeAspect);
    }

    /**
     * Edge band in texture units: 1.5 screen pixels divided by the object's pixel size, capped at
     * 0.25 per axis. Example: 200 units wide at pixel scale 1 gives 0.0075; 4 units wide gives
     * 0.375, capped to 0.25. The 0.001 floor keeps zero sizes from dividing by zero.
     */
    private void computeEdgeScale(EditRenderer renderer, VisibleParams params, float[] outScale) {
        float minVisibleSize = 0.001f;
        float scale = renderer.getPixelScale();
        float objectPixelWidth = Math.max(minVisibleSize, Math.abs(params.width * params.scaleX) * scale);
        float objectPixelHeight = Math.max(minVisibleSize, Math.abs(params.height * params.scaleY) * scale);

        float targetEdgeBandPx = 1.5f;
        float maxEdgeBandUv = 0.25f;
        outScale[0] = Math.min(maxEdgeBandUv, targetEdgeBandPx / objectPixelWidth);
        outScale[1] = Math.min(maxEdgeBandUv, targetEdgeBandPx / objectPixelHeight);
    }

    /**
     * Returns an outline texture and rebuilds it only when the cache key changes. The source is
     * the given fallback bitmap, else a read-back of textureId for image thumbnails with a known
     * texture size, else the material's bitmap. The bitmap is cropped, scaled to at most 512 px
     * (1024 for large text), outlined with padding and uploaded, and the temporary bitmaps are
     * recycled. Returns null when a step fails.
     */
    private CachedTexture buildOutlineTexture(EditRenderer renderer, MaterialBase material, Bitmap fallbackBitmap, int textureId, boolean renderingThumbnail) {
        VisibleParams params = material.getVisibleParams();
        CropParams cropParams = null;
        // With zero or negative thickness nothing is built, cached or deleted.
        if (params.outlineThickness <= 0) {
            return null;
        }

        boolean shouldRecycleSource = false;

        Bitmap sourceBitmap = material instanceof ImageMaterial ? ((ImageMaterial) material).getBitmap() : null;
        boolean hasBitmapSource = sourceBitmap != null && !sourceBitmap.isRecycled();

        // A preview capture is only possible when the material's texture has a known size.
        int canvasW = 0;
        int canvasH = 0;
        boolean needCaptureForPreview = false;
        if (fallbackBitmap == null && renderingThumbnail && textureId != 0 && material instanceof ImageMaterial) {
            int[] dims = renderer.getMaterialTextureSize(material);
            if (dims[0] > 0 && dims[1] > 0) {
                canvasW = dims[0];
                canvasH = dims[1];
                needCaptureForPreview = true;
            }
        }

        long sourceIdentity;
        int width;
        int height;
        // The fallback bitmap is used uncropped (null crop), so its full size goes into the key.
        if (fallbackBitmap != null) {
            sourceIdentity = System.identityHashCode(fallbackBitmap);
            width = BitmapHelper.croppedWidth(fallbackBitmap, null);
            height = BitmapHelper.croppedHeight(fallbackBitmap, null);
        } else if (needCaptureForPreview) {
            cropParams = ((ImageMaterial) material).getCropParams();
            if (cropParams != null && !cropParams.isIdentity()) {
                // The read-back size follows the crop fraction, clamped into 0..1 and at least 1
                // px. Example: an 800 px texture with crop width 0.5 gives 400.
                width = Math.max(1, Math.round(canvasW * Math.max(0f, Math.min(1f, cropParams.width))));
                height = Math.max(1, Math.round(canvasH * Math.max(0f, Math.min(1f, cropParams.height))));
            } else {
                width = canvasW;
                height = canvasH;
            }
            long bitmapIdentity = hasBitmapSource ? System.identityHashCode(sourceBitmap) : 0L;
            // The read-back identity combines the adjustment hash with the bitmap identity, so
            // changing an adjustment produces a new key and a rebuild.
            sourceIdentity = MaterialHasher.adjustHash((ImageMaterial) material) * 31L + bitmapIdentity;
        } else {
            if (!hasBitmapSource) {
                return null;
            }
            cropParams = ((ImageMaterial) material).getCropParams();
            width = BitmapHelper.croppedWidth(sourceBitmap, cropParams);
            height = BitmapHelper.croppedHeight(sourceBitmap, cropParams);
            sourceIdentity = System.identityHashCode(sourceBitmap);
        }

        String materialId = material.getId();
        // The key holds everything that shapes the result: source identity, size, crop and each
        // outline parameter.
        String cacheKey = materialId
            + ":" + sourceIdentity
            + ":" + width + "x" + height
            + ":" + BitmapHelper.cropKey(cropParams)
            + ":" + params.outlineColor + ":" + params.outlineThickness + ":" + params.outlineType
            + ":" + params.outlineBlur + ":" + params.glowSize
            + ":" + params.outlineSmooth + ":" + params.outlineDistance;

        // A cached texture is reused only if its key matches and glIsTexture still reports the id
        // as a texture.
        CachedTexture existingTexture = textureCache.get(materialId);
        if (existingTexture != null
            && cacheKey.equals(existingTexture.cacheKey)
            && existingTexture.textureId != 0
            && GLES20.glIsTexture(existingTexture.textureId)) {
            return existingTexture;
        }

        Bitmap sourceBitmapForOutline;
        if (fallbackBitmap != null) {
            sourceBitmapForOutline = fallbackBitmap;
        } else if (needCaptureForPreview) {
            // A read-back bitmap is owned here and recycled before returning. If the read fails,
            // the material's bitmap is used and the key is rebuilt for it; without that bitmap
            // nothing is drawn.
            sourceBitmapForOutline = renderer.readTextureBitmap(textureId, canvasW, canvasH);
            shouldRecycleSource = sourceBitmapForOutline != null && !sourceBitmapForOutline.isRecycled();
            if (!shouldRecycleSource && hasBitmapSource) {
                sourceBitmapForOutline = sourceBitmap;
                cropParams = ((ImageMaterial) material).getCropParams();
                cacheKey = materialId
                    + ":" + (long) System.identityHashCode(sourceBitmapForOutline)
                    + ":" + BitmapHelper.croppedWidth(sourceBitmapForOutline, cropParams)
                    + "x" + BitmapHelper.croppedHeight(sourceBitmapForOutline, cropParams)
                    + ":" + BitmapHelper.cropKey(cropParams)
                    + ":" + params.outlineColor + ":" + params.outlineThickness + ":" + params.outlineType
                    + ":" + params.outlineBlur + ":" + params.glowSize
                    + ":" + params.outlineSmooth + ":" + params.outlineDistance;
            } else if (!shouldRecycleSource) {
                return null;
            }
        } else {
            sourceBitmapForOutline = sourceBitmap;
        }
        if (sourceBitmapForOutline == null || sourceBitmapForOutline.isRecycled()) {
            return null;
        }

        // Later recycling checks BitmapHelper.differs to decide whether the cropped result is a
        // separate bitmap from the source.
        Bitmap workingBitmap = BitmapHelper.cropBitmap(sourceBitmapForOutline, cropParams);
        if (workingBitmap == null || workingBitmap.isRecycled()) {
            if (shouldRecycleSource && !sourceBitmapForOutline.isRecycled()) {
                sourceBitmapForOutline.recycle();
            }
            return null;
        }

        // The old texture is deleted only when a new one is about to be built; earlier failures
        // leave the previous entry cached.
        if (existingTexture != null && existingTexture.textureId != 0 && GLES20.glIsTexture(existingTexture.textureId)) {
            GLES20.glDeleteTextures(1, new int[]{existingTexture.textureId}, 0);
        }

        int srcW = workingBitmap.getWidth();
        int srcH = workingBitmap.getHeight();
        int srcMaxDim = Math.max(srcW, srcH);
        // Text whose bitmap is at least 1.5× its element width counts as large and gets a 1024 px
        // cap plus doubled thickness and padding caps. Example: a 600 px bitmap for text 300 wide
        // gives 2.0.
        boolean bigText = material instanceof TextMaterial
            && params.width > 0f
            && srcW / params.width >= 1.5f;
        int maxRenderDim = bigText ? 1024 : 512;
        float dimScale = maxRenderDim / 512f;
        // Example: 2048×1024 with a 512 cap gives scaleDown 0.25 and a 512×256 processing bitmap;
        // scaling is unfiltered because the last argument is false.
        float scaleDown = srcMaxDim > maxRenderDim ? maxRenderDim / (float) srcMaxDim : 1f;
        Bitmap processingBitmap = workingBitmap;
        if (scaleDown < 1f) {
            int targetWidth = Math.max(1, Math.round(srcW * scaleDown));
            int targetHeight = Math.max(1, Math.round(srcH * scaleDown));
            processingBitmap = Bitmap.createScaledBitmap(workingBitmap, targetWidth, targetHeight, false);
            srcW = targetWidth;
            srcH = targetHeight;
        }

        // Sizes are fractions of the reference width: thickness = outlineThickness% × 3/64, blur =
        // blur% × 1/64, smoothing = smooth% × 1/128, and distance = distance% of the thickness.
        // Example: reference 512 with thickness 50, blur 20 and distance 50 gives 12, 1.6 and 6.
        float referenceObjectSize = scaleForTextSize(material, params, (float) srcW);
        // outlineBlur is used when positive, otherwise glowSize.
        int effectiveBlur = params.outlineBlur > 0 ? params.outlineBlur : params.glowSize;
        float effectiveThickness = Math.min(
            Math.max(0.5f, (params.outlineThickness / 100f) * 0.046875f * referenceObjectSize),
            64f * dimScale
        );
        float effectiveBlurRadius = Math.max(0f, (effectiveBlur / 100f) * 0.015625f * referenceObjectSize);
        float effectiveSmooth = Math.max(0f, (params.outlineSmooth / 100f) * 0.0078125f * referenceObjectSize);
        float effectiveDistance = Math.max(0f, (params.outlineDistance / 100f) * effectiveThickness);

        // The padding has to hold two blur radii, the stroke, the offset and 2 more px. With the
        // example above, ceil(3.2 + 12 + 6 + 2) = 24, capped at 128 (256 for large text).
        int requiredPadding = Math.max(1, (int) Math.ceil(effectiveBlurRadius * 2f + effectiveThickness + effectiveDistance + 2f));
        int padding = Math.min(Math.round(dimScale * 128f), requiredPadding);
        Bitmap outlineBitmap = renderOutline(processingBitmap, params, effectiveThickness, effectiveBlurRadius, effectiveSmooth, effectiveDistance, padding);
        // Temporaries are released in this order: the scaled copy, then the cropped copy, then a
        // read-back source.
        if (processingBitmap != workingBitmap) {
            processingBitmap.recycle();
        }
        if (BitmapHelper.differs(workingBitmap, sourceBitmapForOutline)) {
            workingBitmap.recycle();
        }
        if (shouldRecycleSource && !sourceBitmapForOutline.isRecycled()) {
            sourceBitmapForOutline.recycle();
        }
        // A failed render drops the cache entry, and the old texture has already been deleted.
        if (outlineBitmap == null) {
            textureCache.remove(materialId);
            return null;
        }

        // The upload goes to GL_TEXTURE_2D on whichever texture unit is active.
        int renderedTextureId = renderer.createTexture();
        if (renderedTextureId == 0) {
            outlineBitmap.recycle();
            textureCache.remove(materialId);
            return null;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderedTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, outlineBitmap, 0);
        renderer.onTextureUploaded(outlineBitmap);
        outlineBitmap.recycle();

        CachedTexture freshTexture = new CachedTexture();
        freshTexture.textureId = renderedTextureId;
        freshTexture.cacheKey = cacheKey;
        // Padding fractions use the processed, possibly scaled-down size, matching the bitmap that
        // was outlined.
        freshTexture.scaleX = (float) padding / (float) srcW;
        freshTexture.scaleY = (float) padding / (float) srcH;
        textureCache.put(materialId, freshTexture);
        return freshTexture;
    }

    /**
     * For types 1, 2 and 4 a point is kept only when its diagonal coordinate (x + y)/√2 modulo the
     * period is at most lineDistance, which gives diagonal stripes; every other type keeps every
     * point. Example: period 16 with lineDistance 2.8 keeps about 17% of the diagonal.
     */
    private boolean isOutlinePatternVisible(int outlineType, int x, int y, float period, float lineDistance) {
        if (outlineType == 1) {
            float diagCoord = (float) ((x * 0.70710678 + y * 0.70710678) % period);
            return diagCoord <= lineDistance;
        }
        if (outlineType == 2 || outlineType == 4) {
            float diagCoord = (float) ((x * 0.70710678 + y * 0.70710678) % period);
            return diagCoord <= lineDistance;
        }
        return true;
    }

    /**
     * Reads outside the bitmap return alpha 0, so the bitmap's own border counts as transparent.
     */
    private int getAlphaAt(int[] pixels, int width, int height, int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return Color.alpha(pixels[y * width + x]);
    }

    /**
     * Canvas fallback for renderOutline: stamps a filled circle of radius thickness in
     * outlineColor on each visible edge pixel, into a transparent bitmap padded on every side.
     * Blur uses a BlurMaskFilter, and smoothWidth only turns dithering on. An empty source returns
     * null.
     */
    private Bitmap drawOutlineBitmap(Bitmap source, VisibleParams params, float thickness, float blurRadius,
                                     float smoothWidth, float distanceOffset, int padding) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap result = Bitmap.createBitmap(width + padding * 2, height + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(params.outlineColor);
        paint.setDither(smoothWidth > 0f);

        if (blurRadius > 0.001f) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        }

        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Type 1 uses a period of 4× thickness and the other types 8×, never under 8 px. Stripe
        // width is 0.7× thickness (at least 1) for type 1, 45% of the period for type 2, 62% for
        // type 4, and the full period otherwise.
        float patternSize = params.outlineType == 1 ? 4f * thickness : 8f * thickness;
        patternSize = Math.max(patternSize, 8f);
        float lineDistance;
        if (params.outlineType == 1) {
            lineDistance = Math.max(0.7f * thickness, 1.0f);
        } else if (params.outlineType == 2 || params.outlineType == 4) {
            lineDistance = patternSize * (params.outlineType == 4 ? 0.62f : 0.45f);
        } else {
            lineDistance = patternSize;
        }

        for (int y = 0; y < height; y++) {
            int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels with alpha 8 or less count as empty, the same threshold that isEdgePixel
                // uses.
                if (Color.alpha(pixels[rowOffset + x]) <= 8) {
                    continue;
                }
                if (!isEdgePixel(pixels, width, height, x, y)) {
                    continue;
                }
                if (!isOutlinePatternVisible(params.outlineType, x, y, patternSize, lineDistance)) {
                    continue;
                }

                float drawX = x + padding;
                float drawY = y + padding;

                // Push the dot away from the shape along the alpha gradient by the outline distance.
                if (distanceOffset > 0.001f) {
                    // The alpha gradient points into the shape, so subtracting it moves the dot
                    // outward. Example: a left-edge pixel with alpha 0 on its left and 255 on its
                    // right gives normal (255, 0), and the dot moves left by distanceOffset.
                    float normalX = getAlphaAt(pixels, width, height, x + 1, y) - getAlphaAt(pixels, width, height, x - 1, y);
                    float normalY = getAlphaAt(pixels, width, height, x, y + 1) - getAlphaAt(pixels, width, height, x, y - 1);
                    float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY);
                    if (normalLength > 0.001f) {
                        drawX -= (normalX / normalLength) * distanceOffset;
                        drawY -= (normalY / normalLength) * distanceOffset;
                    }
                }

                canvas.drawCircle(drawX, drawY, thickness, paint);
            }
        }
        return result;
    }

    /**
     * An edge pixel has at least one 4-neighbour that is empty or lies outside the bitmap.
     */
    private boolean isEdgePixel(int[] pixels, int width, int height, int x, int y) {
        return getAlphaAt(pixels, width, height, x - 1, y) <= 8
            || getAlphaAt(pixels, width, height, x + 1, y) <= 8
            || getAlphaAt(pixels, width, height, x, y - 1) <= 8
            || getAlphaAt(pixels, width, height, x, y + 1) <= 8;
    }

    /**
     * The native rasterizer is tried first, for ARGB_8888 sources only; a null result or any
     * Throwable, including a missing native library, falls through to the Canvas version with the
     * same parameters. The value 8 is passed as samples.
     */
    private Bitmap renderOutline(Bitmap source, VisibleParams params, float thickness, float blurRadius,
                                 float smoothWidth, float distanceOffset, int padding) {
        if (source.getConfig() == Bitmap.Config.ARGB_8888) {
            try {
                Bitmap nativeResult = nativeRenderPointOutline(
                    source,
                    padding,
                    padding,
                    thickness,
                    smoothWidth,
                    blurRadius,
                    distanceOffset,
                    params.outlineType,
                    params.outlineColor,
                    8
                );
                if (nativeResult != null) {
                    return nativeResult;
                }
            } catch (Throwable ignored) {
            }
        }
        return drawOutlineBitmap(source, params, thickness, blurRadius, smoothWidth, distanceOffset, padding);
    }

    /**
     * Takes outlineBlur when positive, else glowSize, and passes it through clampAdjustValue with
     * bounds 0.2 and 16.
     */
    private float computeBlurRadius(VisibleParams params) {
        float blurRadius = clampAdjustValue(
            params.outlineBlur > 0 ? params.outlineBlur : params.glowSize,
            0.2f,
            16f
        );
        return blurRadius;
    }

    /**
     * Outline reach in screen pixels, used to pad the main program's quad: thickness (bounds
     * 0..48), distance (with thickness as its upper bound), blur radius, and 1 more; it is 0 when
     * the mapped thickness is not positive.
     */
    private float computeOutlineExtent(VisibleParams params) {
        float thickness = clampAdjustValue(params.outlineThickness, 0f, 48f);
        if (thickness <= 0f) {
            return 0f;
        }
        float blurRadius = computeBlurRadius(params);
        float distanceOffset = clampAdjustValue(params.outlineDistance, 0f, thickness);
        return Math.max(0f, thickness + distanceOffset + blurRadius + 1f);
    }

    /**
     * Converts screen pixels into a fraction of the quad's on-screen width. Example: width 100,
     * scaleX 1 and view scale × zoom 2 give 200 px, so 0.5 px becomes 0.0025. The floors keep the
     * division away from zero.
     */
    private float toUnitsX(EditRenderer renderer, float pixels, VisibleParams params) {
        if (pixels <= 0f) {
            return 0f;
        }
        float zoom = Math.max(0.000001f, Math.abs(renderer.getViewScale() * renderer.getZoom()));
        float width = Math.max(0.001f, Math.abs(params.width * params.scaleX) * zoom);
        return pixels / width;
    }

    /**
     * Same conversion, against the quad's on-screen height.
     */
    private float toUnitsY(EditRenderer renderer, float pixels, VisibleParams params) {
        if (pixels <= 0f) {
            return 0f;
        }
        float zoom = Math.max(0.000001f, Math.abs(renderer.getViewScale() * renderer.getZoom()));
        float height = Math.max(0.001f, Math.abs(params.height * params.scaleY) * zoom);
        return pixels / height;
    }

    private float resolveBlendType(EditRenderer renderer, String generatedType) {
        return EditRenderer.filterTypeToValue(generatedType);
    }

    /**
     * Thin wrapper; the actual mapping lives in EditRenderer.interpolate.
     */
    private float clampAdjustValue(int rawValue, float minValue, float maxValue) {
        return EditRenderer.interpolate(rawValue, minValue, maxValue);
    }

    private float getMaterialAspect(EditRenderer renderer, ImageMaterial imageMaterial) {
        return renderer.getImageAspect(imageMaterial);
    }

    /**
     * Native point-outline rasterizer; renderOutline treats a null result or a thrown error as
     * failure.
     */
    static native Bitmap nativeRenderPointOutline(
        Bitmap sourceBitmap,
        int padLeft,
        int padTop,
        float thickness,
        float smoothWidth,
        float blurRadius,
        float distanceOffset,
        int outlineType,
        int outlineColor,
        int samples
    );

    /**
     * Mirrors the 512 px processing cap of buildOutlineTexture's normal (not large-text) case, so
     * computeOutlinePadding predicts the same padding.
     */
    private static final float NOMINAL_CANVAS_DIM = 512f;

    /** Scales the reference size of text materials by 2.5 * fontSize / element width (font size defaults to 100). */
    private static float scaleForTextSize(MaterialBase material, VisibleParams params, float base) {
        // Non-text materials and a non-positive width return base unchanged. Example: base 300,
        // fontSize 60 and width 300 give 300 × 0.5 = 150; results below 1 become 1.
        if (!(material instanceof TextMaterial) || params.width <= 0f) {
            return base;
        }
        TextParams textParams = ((TextMaterial) material).getTextParams();
        float fontSize = (textParams != null && textParams.fontSize != null && textParams.fontSize > 0f)
            ? textParams.fontSize
            : 100f;
        return Math.max(1f, base * (2.5f * fontSize / params.width));
    }

    /**
     * Estimates outline padding in material units without building a texture, by replaying
     * buildOutlineTexture's arithmetic at the 512 cap and scaling back up. Example: 1024×512 with
     * thickness 50, blur 20 and distance 50 gives downscale 0.5, reference 512 and 12 + 3.2 + 6 +
     * 2 = 23.2, returned as 46.4. Null params, a non-positive size or thickness return 0.
     */
    static float computeOutlinePadding(VisibleParams params, MaterialBase material) {
        if (params == null || params.width <= 0f || params.height <= 0f) {
            return 0f;
        }
        if (params.outlineThickness <= 0) {
            return 0f;
        }

        float largestDimension = Math.max(params.width, params.height);
        float downscale = largestDimension > NOMINAL_CANVAS_DIM
            ? NOMINAL_CANVAS_DIM / largestDimension
            : 1f;
        float referenceObjectSize = Math.max(1f, params.width * downscale);
        if (material != null) {
            referenceObjectSize = scaleForTextSize(material, params, referenceObjectSize);
        }

        int effectiveBlur = params.outlineBlur > 0 ? params.outlineBlur : params.glowSize;
        float effectiveThickness = Math.min(
            Math.max(0.5f, (params.outlineThickness / 100f) * 0.046875f * referenceObjectSize),
            64f
        );
        float effectiveBlurRadius = Math.max(0f, (effectiveBlur / 100f) * 0.015625f * referenceObjectSize);
        float effectiveDistance = Math.max(0f, (params.outlineDistance / 100f) * effectiveThickness);

        float worldPadding = effectiveThickness
            + effectiveBlurRadius * 2f
            + effectiveDistance
            + 2f;
        return Math.min(128f, worldPadding) / Math.max(0.001f, downscale);
    }

    /**
     * A unit quad centered at the origin, widened by the given halves; texture coordinates run
     * past 0..1 by the same amounts so the image keeps its scale and the margin maps outside 0..1.
     * The top row (y = +0.5) gets the low v. Negative inputs count as 0.
     */
    private FloatBuffer buildQuadVertices(float extraHalfWidth, float extraHalfHeight) {
        float xExpand = Math.max(0f, extraHalfWidth);
        float yExpand = Math.max(0f, extraHalfHeight);
        float[] vertices = new float[]{
            -0.5f - xExpand, yExpand + 0.5f, -xExpand, -yExpand,
            0.5f + xExpand, yExpand + 0.5f, xExpand + 1f, -yExpand,
            -0.5f - xExpand, -0.5f - yExpand, -xExpand, yExpand + 1f,
            0.5f + xExpand, -0.5f - yExpand, xExpand + 1f, yExpand + 1f
        };
        // A direct buffer in native byte order, as glVertexAttribPointer requires for client-side
        // arrays; its position is reset to 0 before it is returned.
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(vertices);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Like buildQuadVertices, except that texture coordinates stay 0..1 so the whole bitmap
     * stretches over the enlarged quad.
     */
    private FloatBuffer buildTexturedQuad(float scaleU, float scaleV) {
        float halfU = Math.max(0f, scaleU);
        float halfV = Math.max(0f, scaleV);
        float[] vertices = new float[]{
            -0.5f - halfU, 0.5f + halfV, 0f, 0f,
            0.5f + halfU, 0.5f + halfV, 1f, 0f,
            -0.5f - halfU, -0.5f - halfV, 0f, 1f,
            0.5f + halfU, -0.5f - halfV, 1f, 1f
        };
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(vertices);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Maps the quad onto a crop rectangle in texture space, optionally padded. Without rotation
     * the rectangle grows by crop size × pad on each side. Example: x 0.25, width 0.5 and pad 0.1
     * give u from 0.2 to 0.8. With rotation, which Math.cos takes in radians, each corner of the
     * padded rectangle is rotated around the crop center.
     */
    private FloatBuffer buildCroppedQuad(CropParams cropParams, float imageAspectRatio, float extraHalfU, float extraHalfV) {
        float rotation = cropParams.rotation;
        float padH = Math.max(0f, extraHalfU);
        float padV = Math.max(0f, extraHalfV);
        float expandU = padH * 2f + 1f;
        // Scale factors for the padded rectangle: one quad width plus one pad on each side.
        float expandV = 2f * padV + 1f;
        float padWidth = cropParams.width * padH;
        float padHeight = cropParams.height * padV;
        float quadHalf = 0.5f + padH;
        float quadHalfV = 0.5f + padV;
        float[] vertices;
        if (rotation == 0f) {
            float minX = cropParams.x - padWidth;
            float minY = cropParams.y - padHeight;
            float maxX = cropParams.x + cropParams.width + padWidth;
            float maxY = cropParams.y + cropParams.height + padHeight;
            vertices = new float[]{
                -quadHalf, quadHalfV, minX, minY,
                quadHalf, quadHalfV, maxX, minY,
                -quadHalf, -quadHalfV, minX, maxY,
                quadHalf, -quadHalfV, maxX, maxY
            };
        } else {
            // In the rotated case the half extents already include the padding through expandU and
            // expandV.
            float centerX = cropParams.x + cropParams.width * 0.5f;
            float centerY = cropParams.y + cropParams.height * 0.5f;
            float halfW = cropParams.width * 0.5f * expandU;
            float halfH = cropParams.height * 0.5f * expandV;
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            // The aspect is floored at 0.000001 so the divisions below never divide by zero.
            float safeAspect = Math.max(imageAspectRatio, 0.000001f);

            // Corners are rotated in aspect-corrected space, then mapped back to texture space.
            float left = -halfW * safeAspect;
            float top = -halfH;
            float right = halfW * safeAspect;

            float leftCos = left * cos;
            float topSin = top * sin;
            float leftSin = left * sin;
            float topCos = top * cos;
            float rightCos = right * cos;
            float rightSin = right * sin;
            float bottomSin = sin * halfH;
            float bottomCos = halfH * cos;

            // Each corner is rotated as (x cos − y sin, x sin + y cos), then x is divided by the
            // aspect to return to texture units. Example: rotation 0 gives topLeft = centerX −
            // halfW, the same edge as minX in the unrotated case.
            float topLeft = centerX + (leftCos - topSin) / safeAspect;
            float topLeftV = centerY + (leftSin + topCos);
            float topRight = centerX + (rightCos - topSin) / safeAspect;
            float topRightV = topCos + rightSin + centerY;
            float bottomLeft = centerX + (leftCos - bottomSin) / safeAspect;
            float bottomLeftV = leftSin + bottomCos + centerY;
            float bottomRight = centerX + (rightCos - bottomSin) / safeAspect;
            float bottomRightV = centerY + (rightSin + bottomCos);

            vertices = new float[]{
                -quadHalf, quadHalfV, topLeft, topLeftV,
                quadHalf, quadHalfV, topRight, topRightV,
                -quadHalf, -quadHalfV, bottomLeft, bottomLeftV,
                quadHalf, -quadHalfV, bottomRight, bottomRightV
            };
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(vertices);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
