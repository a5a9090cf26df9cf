/*
 * Draws drop shadows for image and text materials under OpenGL ES 2.0. draw first tries a
 * bitmap-built shadow. That bitmap comes from the image bitmap, a filtered texture read back from
 * the GPU, or the rendered text bitmap. It is cropped, flipped, capped at 512 pixels, optionally
 * outlined, then blurred or projected into a cast shape, uploaded and cached per material id under
 * a key of the inputs that shaped it. If no such texture results, it falls back to a two-pass GPU
 * blur through a shared pair of framebuffers. Either result goes to drawShadowQuad, which places,
 * tints and fades it like the material. loadPrograms must run before draw can output; reset frees
 * the framebuffers and the cache, release only the cache.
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

import app.gl.shader.GaussianBlurLocations;
import app.gl.shader.ShaderProgram;
import app.gl.shader.ShaderProgramCache;
import app.gl.shader.ShadowLocations;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.CropParams;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import effects.EffectRenderer;

/**
 * Keeps two kinds of GPU state between frames: a per-material cache of prebuilt shadow textures
 * and one pair of blur framebuffers sized for the last fallback layer. Every method touching GL
 * needs the owning context current.
 */
final class ShadowRenderer implements EffectRenderer {
    /**
     * Null until loadPrograms; draw returns early while this or compositeProgram is null or has
     * program id 0.
     */
    private GaussianBlurLocations blurProgram;
    /**
     * Full-screen quad for the blur passes: four vertices of x, y, u, v floats (16-byte stride) in
     * triangle-strip order top-left, top-right, bottom-left, bottom-right, with v = 1 on the top
     * edge.
     */
    private final FloatBuffer quadBuffer;
    /**
     * Maps a material id to its ShadowTexture, one entry per material, replaced when the key
     * changes. Owns the GL textures it holds; releaseTextureCache deletes them.
     */
    private final Map textureCache = new HashMap();
    /**
     * Scratch 4x4 matrices overwritten on every drawShadowQuad call together with modelMatrix, so
     * that method must not be entered concurrently.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    /**
     * Fallback blur targets: A receives the horizontal pass and B the vertical pass whose texture
     * is composited. All four ids are 0 when nothing is allocated.
     */
    private int framebufferA = 0;
    private int framebufferB = 0;
    /**
     * Identity, so the unit quad in quadBuffer fills the whole viewport of each blur pass.
     */
    private final float[] fullScreenMatrix = new float[16];
    private int textureA = 0;
    private int textureB = 0;
    private ShadowLocations compositeProgram;
    /**
     * Size the framebuffer textures were allocated at; ensureFramebuffers compares against it to
     * decide reuse, and it is reset to 0 with the ids.
     */
    private int textureWidth = 0;
    private int textureHeight = 0;

    ShadowRenderer() {
        float[] verts = {-1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F};
        // A direct buffer in native byte order is needed because glVertexAttribPointer reads
        // client memory outside the Java heap.
        this.quadBuffer = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.quadBuffer.put(verts);
        ((Buffer) this.quadBuffer).position(0);

        Matrix.setIdentityM(this.fullScreenMatrix, 0);
    }

    /**
     * Draws the shadow of mat. Returns without drawing when vboId is 0, a program is missing, the
     * material has no enabled shadow, or opacity is 0. A nonzero texId different from vboId makes
     * the image path read texId back instead of using the bitmap; the GPU fallback binds vboId
     * itself as the blur source texture. If the image or text path yields no texture, control
     * falls through to the GPU blur.
     */
    @Override
    public void draw(EditRenderer renderer, MaterialBase mat, int texId, int vboId) {
        if (vboId == 0) {
            return;
        }
        if (this.blurProgram == null || this.compositeProgram == null) {
            return;
        }
        if (this.blurProgram.programId == 0 || this.compositeProgram.programId == 0) {
            return;
        }

        ShadowParams shadow = getShadowParams2(mat);
        if (shadow == null || !shadow.enabled) {
            return;
        }

        // shadow.opacity is a percentage: 40 gives 0.4, and values above 100 clamp to 1.
        float opacity = clamp01(shadow.opacity / 100.0F);
        if (opacity <= 0.0F) {
            return;
        }

        VisibleParams vis = mat.getVisibleParams();

        // Image shadows are built on the CPU with flips already baked into the bitmap, which is
        // why drawShadowQuad gets false as its last argument and applies no flip.
        if (mat instanceof ImageMaterial) {
            ShadowTexture shadowTex = getOrCreateImageShadow(renderer, (ImageMaterial) mat, shadow, texId, vboId);
            if (shadowTex != null && shadowTex.textureId != 0) {
                drawShadowQuad(renderer, vis, shadow, opacity, shadowTex.textureId, shadowTex.scaleX, shadowTex.scaleY, true, false);
                return;
            }
        } else if (mat instanceof TextMaterial) {
            Bitmap bmp = ((TextMaterial) mat).getRenderedBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                int w = BitmapHelper.croppedWidth(bmp, null);
                int h = BitmapHelper.croppedHeight(bmp, null);
                // Text has no crop, so null is passed for it; the bitmap's identity hash in the
                // key makes a newly rendered text bitmap force a rebuild.
                String key = this.buildCacheKey(mat.getId(), System.identityHashCode(bmp), w, h, null, vis, shadow);
                // createShadowTexture returns the cached entry itself when the key still matches,
                // so this call is cheap for unchanged text.
                ShadowTexture textShadowTex = createShadowTexture(renderer, mat, bmp, null, shadow, key);
                if (textShadowTex != null && textShadowTex.textureId != 0) {
                    drawShadowQuad(renderer, vis, shadow, opacity, textShadowTex.textureId, textShadowTex.scaleX, textShadowTex.scaleY, true, false);
                    return;
                }
            }
        }

        // GPU fallback from here: blur 50 gives a radius of 2 and a sigma of 0.04, sent to the
        // blur program's UV-space sigma uniform.
        float blurRadius = clampValue(shadow.blur / 100.0F, 0.0F, 1.0F) * 4.0F;
        float blurSigma = blurRadius * 0.02F;

        // The layer size, not the screen size, sets the offscreen resolution; see fitTextureSize
        // for the 16 to 1024 bounds.
        int[] layer = layerSize(mat, vis);
        int lw = layer[0];
        int lh = layer[1];
        if (lw <= 0 || lh <= 0) {
            return;
        }

        // ensureFramebuffers(lw, lh) nội bộ đã skip re-alloc nếu size không đổi.
        if (!this.ensureFramebuffers(lw, lh)) {
            return;
        }

        // The caller's framebuffer, viewport, blend and scissor state are captured so the
        // offscreen passes can change them and the finally block restores them even if a GL call
        // throws.
        int[] boundFramebuffer = new int[1];
        int[] boundViewport = new int[4];
        boolean wasBlend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        boolean wasScissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, boundFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, boundViewport, 0);

        try {
            // Scissor would also clip the offscreen clear and draw to the caller's rectangle, and
            // blending would change how blurred texels are written, so both are off during the
            // passes.
            if (wasScissor) {
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            if (wasBlend) {
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            // Separable blur: the first pass blurs along x from the vboId texture into A, the
            // second blurs A along y into B. The order matters because the second pass samples
            // textureA.
            drawBlurPass(vboId, this.framebufferA, lw, lh, 1.0F, 0.0F, blurSigma);
            drawBlurPass(this.textureA, this.framebufferB, lw, lh, 0.0F, 1.0F, blurSigma);
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boundFramebuffer[0]);
            GLES20.glViewport(boundViewport[0], boundViewport[1], boundViewport[2], boundViewport[3]);
            if (wasScissor) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            }
            if (wasBlend) {
                GLES20.glEnable(GLES20.GL_BLEND);
            }
        }

        // Composites B with zero padding scales, so the renderer's own quad is used, and with
        // flips applied in the matrix because this texture was never flipped.
        drawShadowQuad(renderer, vis, shadow, opacity, this.textureB, 0.0F, 0.0F, true, true);
    }

    /**
     * Renders one directional blur pass of srcTex into dstFbo over a w by h viewport. The target
     * is cleared to transparent first, so anything the quad leaves uncovered stays empty. The
     * texel size uniform is 1/w by 1/h, e.g. 0.0025 for a 400-pixel width.
     */
    private void drawBlurPass(int srcTex, int dstFbo, int w, int h, float dirX, float dirY, float sigmaUv) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dstFbo);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.blurProgram.programId);
        GLES20.glUniformMatrix4fv(this.blurProgram.mvpUniform, 1, false, this.fullScreenMatrix, 0);
        GLES20.glUniform1f(this.blurProgram.sigmaUvUniform, sigmaUv);
        GLES20.glUniform2f(this.blurProgram.directionUniform, dirX, dirY);
        GLES20.glUniform2f(this.blurProgram.texelSizeUniform, 1.0F / w, 1.0F / h);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        GLES20.glUniform1i(this.blurProgram.texUniform, 0);
        ((Buffer) this.quadBuffer).position(0);
        // Both attributes read one interleaved buffer with a 16-byte stride; the buffer position
        // at the time of each call sets that attribute's start, so moving it to 2 floats makes the
        // second pointer begin at u, v.
        GLES20.glVertexAttribPointer(this.blurProgram.posAttrib, 2, GLES20.GL_FLOAT, false, 16, this.quadBuffer);
        GLES20.glEnableVertexAttribArray(this.blurProgram.posAttrib);
        ((Buffer) this.quadBuffer).position(2);
        GLES20.glVertexAttribPointer(this.blurProgram.uvAttrib, 2, GLES20.GL_FLOAT, false, 16, this.quadBuffer);
        GLES20.glEnableVertexAttribArray(this.blurProgram.uvAttrib);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays keeps this enabled state from carrying into later draws with other
        // programs.
        GLES20.glDisableVertexAttribArray(this.blurProgram.posAttrib);
        GLES20.glDisableVertexAttribArray(this.blurProgram.uvAttrib);
    }

    /**
     * Draws blurredTex on a quad placed like the material and shifted by the shadow offset. scaleX
     * and scaleY are the padding fractions from ShadowTexture; when both are 0 the renderer's
     * shared quad is used. useBlurScale applies the material's flips in the matrix, and
     * returnColor turns on the gradient uniform.
     */
    private void drawShadowQuad(EditRenderer renderer, VisibleParams vis, ShadowParams shadow, float opacity, int blurredTex, float scaleX, float scaleY, boolean returnColor, boolean useBlurScale) {
        // Offsets are percentages of the displayed size: xOffset 10 on a 200-wide material at
        // scale 1.5 moves the shadow 30 units.
        float ox = shadow.xOffset / 100.0F * vis.width * vis.scaleX;
        float oy = shadow.yOffset / 100.0F * vis.height * vis.scaleY;
        float hFlip = useBlurScale && vis.hFlip ? -1.0F : 1.0F;
        float vFlip = useBlurScale && vis.vFlip ? -1.0F : 1.0F;

        // Composed as translate, rotate, scale, so the unit quad is sized and flipped first, then
        // rotated about its centre, then moved to the material position plus offset.
        Matrix.setIdentityM(this.modelMatrix, 0);
        Matrix.translateM(this.modelMatrix, 0, vis.x + ox, vis.y + oy, 0.0F);
        Matrix.rotateM(this.modelMatrix, 0, vis.rotation, 0.0F, 0.0F, 1.0F);
        Matrix.scaleM(this.modelMatrix, 0, hFlip * vis.scaleX * vis.width, vFlip * vis.scaleY * vis.height, 1.0F);
        // modelMatrix doubles as scratch: mvpMatrix gets view times model, modelMatrix then gets
        // projection times that, and the copy moves the projection-view-model product back.
        // Matrix.multiplyMM's result must not overlap its inputs, hence the two arrays
        // alternating.
        Matrix.multiplyMM(this.mvpMatrix, 0, renderer.getViewMatrix(), 0, this.modelMatrix, 0);
        Matrix.multiplyMM(this.modelMatrix, 0, renderer.getProjectionMatrix(), 0, this.mvpMatrix, 0);
        System.arraycopy(this.modelMatrix, 0, this.mvpMatrix, 0, 16);

        GLES20.glUseProgram(this.compositeProgram.programId);
        GLES20.glUniformMatrix4fv(this.compositeProgram.mvpUniform, 1, false, this.mvpMatrix, 0);
        GLES20.glUniform1f(this.compositeProgram.alphaUniform, vis.alpha);
        GLES20.glUniform1f(this.compositeProgram.shadowOpacityUniform, opacity);
        // shapeGradient is a percentage scaled to 0..2, so 25 gives 0.5; with returnColor false
        // the gradient is 0.
        float gradientStrength = returnColor ? clampValue(shadow.shapeGradient / 100.0F * 2.0F, 0.0F, 2.0F) : 0.0F;
        GLES20.glUniform1f(this.compositeProgram.gradientUniform, gradientStrength);
        int color = shadow.color;
        // Only the RGB bytes of the packed colour are used and alpha is forced to 1: 0xFF336699
        // gives 0.2, 0.4, 0.6. Transparency comes from the alpha and opacity uniforms instead.
        GLES20.glUniform4f(this.compositeProgram.shadowColorUniform, (float)(color >> 16 & 255) / 255.0F, (float)(color >> 8 & 255) / 255.0F, (float)(color & 255) / 255.0F, 1.0F);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurredTex);
        GLES20.glUniform1i(this.compositeProgram.texUniform, 0);
        FloatBuffer vertBuffer;
        // A padded quad is built whenever either scale is positive, as a new direct buffer on each
        // call.
        if (scaleX > 0.0F || scaleY > 0.0F) {
            vertBuffer = this.createQuadVertices(scaleX, scaleY);
        } else {
            vertBuffer = renderer.getQuadVertices();
        }

        ((Buffer) vertBuffer).position(0);
        // Same interleaved x, y, u, v layout as quadBuffer, so the stride and the two-float offset
        // match.
        GLES20.glVertexAttribPointer(this.compositeProgram.posAttrib, 2, GLES20.GL_FLOAT, false, 16, vertBuffer);
        GLES20.glEnableVertexAttribArray(this.compositeProgram.posAttrib);
        ((Buffer) vertBuffer).position(2);
        GLES20.glVertexAttribPointer(this.compositeProgram.uvAttrib, 2, GLES20.GL_FLOAT, false, 16, vertBuffer);
        GLES20.glEnableVertexAttribArray(this.compositeProgram.uvAttrib);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.compositeProgram.posAttrib);
        GLES20.glDisableVertexAttribArray(this.compositeProgram.uvAttrib);
    }

    /**
     * Reports the inverse of the post processor's isSkippable result for this material.
     */
    @Override
    public boolean shouldSkip(EditRenderer renderer, MaterialBase mat) {
        return !renderer.getPostProcessor().isSkippable(mat);
    }

    /**
     * Frees both the blur framebuffers and all cached shadow textures; the next draw reallocates
     * whatever it needs.
     */
    void reset() {
        this.releaseFramebuffers();
        this.releaseTextureCache();
    }

    /**
     * Frees only the cached shadow textures; the framebuffer pair and its recorded size stay in
     * place.
     */
    void release() {
        this.releaseTextureCache();
    }

    /**
     * Both programs share one vertex shader and differ in fragment shader. The location holders
     * are recreated on each call.
     */
    void loadPrograms(ShaderProgramCache cache) {
        ShaderProgram blur = cache.load("shadow_blur", "core/shadow_pipeline.vert", "core/shadow_blur.frag");
        ShaderProgram composite = cache.load("shadow_composite", "core/shadow_pipeline.vert", "core/shadow_composite.frag");
        this.blurProgram = new GaussianBlurLocations(blur);
        this.compositeProgram = new ShadowLocations(composite);
    }

    /**
     * Returns true when a complete pair of lw by lh framebuffers is ready. A pair of the same size
     * is reused; otherwise the old pair is deleted before new objects are generated. On any
     * failure all new objects are deleted and false is returned with the fields left at 0.
     */
    private boolean ensureFramebuffers(int lw, int lh) {
        if (this.framebufferA != 0 && this.framebufferB != 0 && this.textureWidth == lw && this.textureHeight == lh) {
            return true;
        } else {
            this.releaseFramebuffers();
            int[] textures = new int[2];
            int[] framebuffers = new int[2];
            GLES20.glGenTextures(2, textures, 0);
            GLES20.glGenFramebuffers(2, framebuffers, 0);
            // A 0 name means generation failed, so nothing is configured or attached.
            if (textures[0] != 0 && textures[1] != 0 && framebuffers[0] != 0 && framebuffers[1] != 0) {
                for(int i = 0; i < 2; ++i) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    // Storage is allocated with null data, so its contents are undefined until a
                    // blur pass clears it.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, lw, lh, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0);
                    // Each framebuffer is checked right after its attachment; an incomplete first
                    // one aborts before the second is set up.
                    if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        releaseBuffers(textures, framebuffers);
                        return false;
                    }
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // The fields are set only after both checks pass, so a partial pair is never
                // stored.
                this.framebufferA = framebuffers[0];
                this.textureA = textures[0];
                this.framebufferB = framebuffers[1];
                this.textureB = textures[1];
                this.textureWidth = lw;
                this.textureHeight = lh;
                return true;
            } else {
                releaseBuffers(textures, framebuffers);
                return false;
            }
        }
    }

    /**
     * Only image and text materials carry shadow parameters; any other type yields null and draw
     * returns.
     */
    private static ShadowParams getShadowParams2(MaterialBase m) {
        if (m instanceof ImageMaterial) return ((ImageMaterial) m).getShadowParams();
        if (m instanceof TextMaterial) return ((TextMaterial) m).getShadowParams();
        return null;
    }

    /**
     * Clearing the size as well as the ids forces ensureFramebuffers to allocate again rather than
     * match a stale size.
     */
    private void releaseFramebuffers() {
        if (this.framebufferA == 0 && this.framebufferB == 0) {
            return;
        }

        int[] textures = new int[]{this.textureA, this.textureB};
        int[] framebuffers = new int[]{this.framebufferA, this.framebufferB};
        GLES20.glDeleteTextures(2, textures, 0);
        GLES20.glDeleteFramebuffers(2, framebuffers, 0);
        this.textureB = this.textureA = this.framebufferB = this.framebufferA = 0;
        this.textureHeight = this.textureWidth = 0;
    }

    private boolean isThreeDShadow(ShadowParams shadow) {
        return shadow.is3DShadow;
    }

    /**
     * Builds a unit quad centred on 0, widened on each side by halfW and heightened by halfH, both
     * clamped to at least 0. For a 220-pixel bitmap around 200 content pixels, halfW is 10 / 200 =
     * 0.05, the corners sit at -0.55 and 0.55, and the span 1.1 equals 220 / 200. v is 0 on the
     * top vertices, the opposite of quadBuffer.
     */
    private FloatBuffer createQuadVertices(float halfW, float halfH) {
        halfW = Math.max(0.0F, halfW);
        halfH = Math.max(0.0F, halfH);
        float[] vertices = new float[]{
                -0.5F - halfW, 0.5F + halfH, 0.0F, 0.0F,
                0.5F + halfW, 0.5F + halfH, 1.0F, 0.0F,
                -0.5F - halfW, -0.5F - halfH, 0.0F, 1.0F,
                0.5F + halfW, -0.5F - halfH, 1.0F, 1.0F
        };
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Padding for a directional shadow bitmap, from how far the projected far edge can reach. A
     * positive offsetY reaches below the base; upward reach counts only beyond the source height.
     * With height 100, factor 1.0 and angle 0, offsetY is -100, extend is 0, and blur 5 gives
     * ceil(0 + 10 + 2) = 12; at angle 180 offsetY is 100 and padding is 112. Clamped to 2..512.
     */
    private int shadowPadding(int width, int height, ShadowParams shadow, float blurRadius) {
        float offsetX = Math.abs(this.shadowOffsetX(height, shadow));
        float offsetY = this.shadowOffsetY(height, shadow);
        float extend = offsetY > 0.0F ? offsetY : Math.max(0.0F, Math.abs(offsetY) - (float)height);
        int padding = (int)Math.ceil(Math.max(offsetX, extend) + blurRadius * 2.0F + 2.0F);
        return Math.min(512, Math.max(2, padding));
    }

    /**
     * Horizontal displacement of the shadow's far edge: sin(angle) times the shape length, which
     * is at least 1 pixel. Angle 90 with length 100 gives 100, angle 270 gives -100.
     */
    private float shadowOffsetX(int height, ShadowParams shadow) {
        float shapeLength = Math.max(1.0F, (float)height * this.shapeLengthFactor(shadow));
        float angle = this.normalizeAngle(shadow.shapeAngle);
        return (float)Math.sin(Math.toRadians(angle)) * shapeLength;
    }

    /**
     * Vertical displacement: -cos(angle) times the length, so angle 0 points up (toward smaller
     * bitmap rows) and 180 points down.
     */
    private float shadowOffsetY(int height, ShadowParams shadow) {
        float shapeLength = Math.max(1.0F, (float)height * this.shapeLengthFactor(shadow));
        float angle = this.normalizeAngle(shadow.shapeAngle);
        return -((float)Math.cos(Math.toRadians(angle))) * shapeLength;
    }

    /**
     * Maps shapeLength 0..100, clamped first, to a height factor from 0.2 to about 1.8; 50 gives
     * 1.0.
     */
    private float shapeLengthFactor(ShadowParams shadow) {
        return 0.2F + clampValue(shadow.shapeLength / 100.0F, 0.0F, 1.0F) * 1.5999999F;
    }

    /**
     * Wraps into [0, 360): -30 becomes 330 and 725 becomes 5. Java's % keeps the sign of the
     * dividend, hence the correction.
     */
    private float normalizeAngle(float angle) {
        float normalized = angle % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }

        return normalized;
    }

    /**
     * Offscreen size for the GPU blur. For an image with a usable bitmap the larger of bitmap size
     * and displayed size is taken per axis, so a downscaled image still blurs at source
     * resolution; otherwise the displayed size alone. Absolute values keep negative scales
     * positive.
     */
    private static int[] layerSize(MaterialBase mat, VisibleParams vis) {
        if (mat instanceof ImageMaterial) {
            Bitmap bmp = ((ImageMaterial)mat).getBitmap();
            if (bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                int dispW = Math.round(Math.abs(vis.width * vis.scaleX));
                int dispH = Math.round(Math.abs(vis.height * vis.scaleY));
                int w = Math.max(bmp.getWidth(), dispW);
                int h = Math.max(bmp.getHeight(), dispH);
                return fitTextureSize(w, h);
            }
        }

        int dispW = Math.round(Math.abs(vis.width * vis.scaleX));
        int dispH = Math.round(Math.abs(vis.height * vis.scaleY));
        return fitTextureSize(dispW, dispH);
    }

    /**
     * Clamps each side to 16..1024 independently; only when a side exceeds 1024 is the aspect
     * ratio kept, with the long side at 1024. 2048x1024 gives 1024x512, 800x3000 gives 273x1024,
     * and 10x5 gives 16x16 without keeping its ratio.
     */
    private static int[] fitTextureSize(int rawW, int rawH) {
        int maxTexSize = 1024;
        int w = Math.max(16, Math.min(rawW, maxTexSize));
        int h = Math.max(16, Math.min(rawH, maxTexSize));
        if (rawW > maxTexSize || rawH > maxTexSize) {
            // max(1, rawH) avoids dividing by zero when rawH is 0.
            float ar = (float)rawW / Math.max(1, rawH);
            if (rawW >= rawH) {
                w = maxTexSize;
                h = Math.max(16, Math.round((float)maxTexSize / ar));
            } else {
                w = Math.max(16, Math.round((float)maxTexSize * ar));
                h = maxTexSize;
            }
        }

        return new int[]{w, h};
    }

    /**
     * Deletes the names in local arrays after a failed allocation and leaves the class fields
     * alone; GL ignores 0 entries in the arrays.
     */
    private static void releaseBuffers(int[] textures, int[] framebuffers) {
        if (textures[0] != 0 || textures[1] != 0) {
            GLES20.glDeleteTextures(2, textures, 0);
        }

        if (framebuffers[0] != 0 || framebuffers[1] != 0) {
            GLES20.glDeleteFramebuffers(2, framebuffers, 0);
        }

    }

    /**
     * Deletes each cached texture that GL still reports as a texture, skipping other ids, then
     * empties the map.
     */
    private void releaseTextureCache() {
        Iterator iter = this.textureCache.values().iterator();

        while(iter.hasNext()) {
            ShadowTexture tex = (ShadowTexture) iter.next();
            if (tex != null && tex.textureId != 0 && GLES20.glIsTexture(tex.textureId)) {
                GLES20.glDeleteTextures(1, new int[]{tex.textureId}, 0);
            }
        }

        this.textureCache.clear();
    }

    /**
     * Returns the cached or newly built shadow for an image. The source is either texId read back
     * from the GPU (when texId is nonzero and differs from vboId) or the material bitmap with its
     * crop; null when neither is available. The two sources build different keys, so switching
     * between them forces a rebuild.
     */
    private ShadowTexture getOrCreateImageShadow(EditRenderer renderer, ImageMaterial imageMat, ShadowParams shadow, int texId, int vboId) {
        Bitmap sourceBitmap = imageMat.getBitmap();
        boolean hasBitmap = sourceBitmap != null && !sourceBitmap.isRecycled();
        boolean isFilteredTexture = texId != vboId && texId != 0;
        int filteredWidth = 0;
        int filteredHeight = 0;
        boolean hasFilteredTexture = false;
        int cropW;
        int cropH;
        long stateHash;
        CropParams crop;
        if (isFilteredTexture) {
            // A non-positive size from the renderer disables the texture source so the bitmap path
            // is used.
            int[] texSize = renderer.getMaterialTextureSize(imageMat);
            filteredWidth = texSize[0];
            filteredHeight = texSize[1];
            if (filteredWidth > 0 && filteredHeight > 0) {
                hasFilteredTexture = true;
            } else {
                filteredWidth = 0;
                filteredHeight = 0;
                hasFilteredTexture = false;
            }
        }

        if (!hasFilteredTexture && !hasBitmap) {
            return null;
        } else {
            if (hasFilteredTexture) {
                // For the texture source the key combines MaterialHasher.adjustHash of the
                // material with the bitmap identity (0 without a bitmap), so a change to either
                // rebuilds. Crop is passed as null and the texture's size stands in for the
                // cropped size.
                int identity = hasBitmap ? System.identityHashCode(sourceBitmap) : 0;
                stateHash = MaterialHasher.adjustHash(imageMat) * 31L + identity;
                cropW = filteredWidth;
                cropH = filteredHeight;
                crop = null;
            } else {
                crop = imageMat.getCropParams();
                cropW = BitmapHelper.croppedWidth(sourceBitmap, crop);
                cropH = BitmapHelper.croppedHeight(sourceBitmap, crop);
                // Identity hash only: a new bitmap object triggers a rebuild, but changes drawn
                // into the same bitmap object do not.
                stateHash = System.identityHashCode(sourceBitmap);
            }

            String matId = imageMat.getId();
            VisibleParams vis = imageMat.getVisibleParams();
            String key = this.buildCacheKey(matId, stateHash, cropW, cropH, crop, vis, shadow);
            ShadowTexture cached = (ShadowTexture)this.textureCache.get(matId);
            // Reused only when the key matches and GL still reports the id as a texture.
            if (cached != null && key.equals(cached.cacheKey) && cached.textureId != 0 && GLES20.glIsTexture(cached.textureId)) {
                return cached;
            } else {
                Bitmap bmp;
                boolean shouldRecycleSource;
                if (hasFilteredTexture) {
                    // The read-back bitmap is created for this call and recycled after the shadow
                    // is built.
                    Bitmap captured = renderer.readTextureBitmap(texId, filteredWidth, filteredHeight);
                    if (captured != null && !captured.isRecycled()) {
                        bmp = captured;
                        shouldRecycleSource = true;
                    } else {
                        // If the read-back fails, the source bitmap with its crop is used and the
                        // key is rebuilt the way the bitmap path builds it, so the cache entry
                        // describes what was actually drawn.
                        if (!hasBitmap) {
                            return null;
                        }

                        bmp = sourceBitmap;
                        shouldRecycleSource = false;
                        crop = imageMat.getCropParams();
                        cropW = BitmapHelper.croppedWidth(sourceBitmap, crop);
                        cropH = BitmapHelper.croppedHeight(sourceBitmap, crop);
                        key = this.buildCacheKey(matId, System.identityHashCode(sourceBitmap), cropW, cropH, crop, vis, shadow);
                    }
                } else {
                    bmp = sourceBitmap;
                    shouldRecycleSource = false;
                }

                ShadowTexture shadowTex = this.createShadowTexture(renderer, imageMat, bmp, crop, shadow, key);
                // Recycled only when created here; this method never recycles the material's own
                // bitmap.
                if (shouldRecycleSource && !bmp.isRecycled()) {
                    bmp.recycle();
                }

                return shadowTex;
            }
        }
    }

    /**
     * Builds and uploads a white alpha-mask shadow, replacing any cached entry for the material:
     * crop, flip, downscale to 512 on the long side, optional outline, then blur or directional
     * projection, then upload. Intermediates are recycled as the steps finish. Returns null when
     * the source is unusable or a step fails.
     */
    private ShadowTexture createShadowTexture(EditRenderer renderer, MaterialBase mat, Bitmap sourceBitmap, CropParams crop, ShadowParams shadow, String cacheKey) {
        if (sourceBitmap != null && !sourceBitmap.isRecycled() && sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0) {
            VisibleParams vis = mat.getVisibleParams();
            String matId = mat.getId();

            // Checked again here because text shadows reach this method without going through
            // getOrCreateImageShadow.
            ShadowTexture cached = (ShadowTexture)this.textureCache.get(matId);
            if (cached != null && cacheKey.equals(cached.cacheKey) && cached.textureId != 0 && GLES20.glIsTexture(cached.textureId)) {
                return cached;
            }

            Bitmap bitmap = BitmapHelper.cropBitmap(sourceBitmap, crop);
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return null;
            }

            // On this path flipping happens in the bitmap, which is why drawShadowQuad is later
            // called with flips off.
            if (vis.hFlip || vis.vFlip) {
                Bitmap flipped = flipBitmap(bitmap, vis.hFlip, vis.vFlip);
                if (flipped != null) {
                    if (BitmapHelper.differs(bitmap, sourceBitmap)) {
                        bitmap.recycle();
                    }
                    bitmap = flipped;
                }
            }

            // The old texture is deleted before the new one is built; each later failure path
            // removes the map entry so the deleted id is not handed out again.
            if (cached != null && cached.textureId != 0 && GLES20.glIsTexture(cached.textureId)) {
                GLES20.glDeleteTextures(1, new int[]{cached.textureId}, 0);
            }

            int contentW = bitmap.getWidth();
            int contentH = bitmap.getHeight();
            int maxDim = Math.max(contentW, contentH);
            // Long side capped at SHADOW_SOURCE_MAX_SIZE: a 2000x1000 bitmap gets preScale 0.256
            // and becomes 512x256. Radii and paddings below are computed from this reduced size.
            float preScale = maxDim > SHADOW_SOURCE_MAX_SIZE ? (float)SHADOW_SOURCE_MAX_SIZE / (float)maxDim : 1.0F;
            Bitmap contentBitmap = bitmap;
            if (preScale < 1.0F) {
                contentW = Math.max(1, Math.round((float)contentW * preScale));
                contentH = Math.max(1, Math.round((float)contentH * preScale));
                contentBitmap = Bitmap.createScaledBitmap(bitmap, contentW, contentH, true);
            }

            // Outline padding is added around the content before blurring so the shadow also
            // covers the outline.
            int outlinePadding = this.computeOutlineRadius(vis, contentW);
            Bitmap shadowSource = outlinePadding > 0 ? createOutlineBitmap(contentBitmap, vis, outlinePadding) : contentBitmap;
            if (shadowSource == null) {
                if (contentBitmap != bitmap) {
                    contentBitmap.recycle();
                }

                if (BitmapHelper.differs(bitmap, sourceBitmap)) {
                    bitmap.recycle();
                }

                this.textureCache.remove(matId);
                return null;
            }

            // Blur radius in content pixels: blur 50 on 512-wide content gives 0.5 * 0.0625 * 512
            // = 16.
            float blurRadius = clampValue(shadow.blur / 100.0F, 0.0F, 1.0F) * BLUR_RADIUS_FACTOR * (float) contentW;
            int padding;
            if (isThreeDShadow(shadow)) {
                padding = shadowPadding(shadowSource.getWidth(), shadowSource.getHeight(), shadow, blurRadius);
            } else {
                // Flat shadows pad by twice the radius plus 2, clamped to 2..128; radius 16 gives
                // 34.
                padding = Math.min(SHADOW_TEXTURE_PADDING_MAX, Math.max(SHADOW_TEXTURE_PADDING_MIN, (int)Math.ceil(blurRadius * 2.0F + 2.0F)));
            }

            // Both builders add padding on every side of shadowSource.
            Bitmap blurred = isThreeDShadow(shadow) ?
                    createDirectionalShadowBitmap(shadowSource, shadow, blurRadius, padding)
                    : createBlurredShadowBitmap(shadowSource, blurRadius, padding);
            // Each intermediate is recycled only when it is a separate bitmap from the one it was
            // made from.
            if (shadowSource != contentBitmap) {
                shadowSource.recycle();
            }

            if (contentBitmap != bitmap) {
                contentBitmap.recycle();
            }

            if (BitmapHelper.differs(bitmap, sourceBitmap)) {
                bitmap.recycle();
            }

            if (blurred == null) {
                this.textureCache.remove(matId);
                return null;
            } else {
                // A 0 texture name means creation failed; the blurred bitmap is freed and no entry
                // is kept.
                int shadowTexture = renderer.createTexture();
                if (shadowTexture == 0) {
                    blurred.recycle();
                    this.textureCache.remove(matId);
                    return null;
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexture);
                    // Uploads into the texture bound just above; the bitmap is recycled afterwards
                    // because the texture holds its own copy.
                    GLUtils.texImage2D(3553, 0, blurred, 0);
                    renderer.onTextureUploaded(blurred);
                    blurred.recycle();
                    ShadowTexture result = new ShadowTexture();
                    result.cacheKey = cacheKey;
                    result.textureId = shadowTexture;
                    // Padding fractions relative to content size, as createQuadVertices expects:
                    // padding 34 and outline 14 on 512-wide content give 48 / 512 = 0.09375.
                    result.scaleX = (float)(padding + outlinePadding) / (float)contentW;
                    result.scaleY = (float)(padding + outlinePadding) / (float)contentH;
                    this.textureCache.put(matId, result);
                    return result;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Pixels the outline can reach past the content, using the same percentage formulas as
     * createOutlineBitmap. Width 512, thickness 50, no blur or distance: 0.5 * 0.046875 * 512 =
     * 12, plus 2 gives 14. Clamped to 1..128, and 0 when there is no outline.
     */
    private int computeOutlineRadius(VisibleParams vis, int bitmapWidth) {
        if (vis.outlineThickness <= 0) {
            return 0;
        } else {
            // outlineBlur falls back to glowSize when it is not positive.
            int blur = vis.outlineBlur > 0 ? vis.outlineBlur : vis.glowSize;
            float thickness = (float)vis.outlineThickness / 100.0F * 0.046875F * (float)bitmapWidth;
            float blurRadius = (float)blur / 100.0F * 0.015625F * (float)bitmapWidth;
            float expansion = thickness + blurRadius * 2.0F + (float)vis.outlineDistance / 100.0F * thickness + 2.0F;
            return Math.min(128, Math.max(1, (int)Math.ceil(expansion)));
        }
    }

    /**
     * Returns source enlarged by pad on each side, holding the rendered outline with the source's
     * alpha painted in white on top, so the result's alpha covers both. Returns null only for
     * non-positive sizes.
     */
    private static Bitmap createOutlineBitmap(Bitmap source, VisibleParams vis, int pad) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width > 0 && height > 0) {
            int newWidth = width + pad * 2;
            int newHeight = height + pad * 2;
            // Catches int overflow that would make the padded size non-positive.
            if (newWidth > 0 && newHeight > 0) {
                Bitmap expanded = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(expanded);
                float thickness = (float)vis.outlineThickness / 100.0F * 0.046875F * (float)width;
                // The native outline is attempted only for ARGB_8888 sources thicker than 0.001
                // pixels; otherwise only the fill below is drawn.
                if (thickness > 0.001F && source.getConfig() == Bitmap.Config.ARGB_8888) {
                    int blur = vis.outlineBlur > 0 ? vis.outlineBlur : vis.glowSize;
                    float smoothness = Math.max(0.0F, (float)vis.outlineSmooth / 100.0F * 0.0078125F * (float)width);
                    float blurWidth = Math.max(0.0F, (float)blur / 100.0F * 0.015625F * (float)width);
                    float distance = Math.max(0.0F, (float)vis.outlineDistance / 100.0F * thickness);

                    try {
                        // Any Throwable from the native call is swallowed so the shape fill still
                        // yields a shadow.
                        Bitmap outline = MaterialImageRenderer.nativeRenderPointOutline(source, pad, pad, thickness, smoothness, blurWidth, distance, vis.outlineType, -1, 8);
                        if (outline != null) {
                            canvas.drawBitmap(outline, 0.0F, 0.0F, null);
                            outline.recycle();
                        }
                    } catch (Throwable ignored) {}
                }

                // extractAlpha gives an alpha-only bitmap; drawing it with a white paint fills the
                // shape in white at the padding offset.
                Bitmap alpha = source.extractAlpha();
                if (alpha != null) {
                    Paint fill = new Paint(7);
                    fill.setColor(-1);
                    canvas.drawBitmap(alpha, (float)pad, (float)pad, fill);
                    alpha.recycle();
                }

                return expanded;
            }
        }

        return null;
    }

    /**
     * Returns a mirrored copy, or null when neither flip is set or creation throws, in which case
     * the caller keeps the unflipped bitmap.
     */
    private static Bitmap flipBitmap(Bitmap source, boolean hFlip, boolean vFlip) {
        if (!hFlip && !vFlip) {
            return null;
        } else {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.preScale(hFlip ? -1.0F : 1.0F, vFlip ? -1.0F : 1.0F);

            try {
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Draws the source's alpha in white inside a bitmap padded on every side, blurred by a
     * BlurMaskFilter when sigma exceeds 0.001. 100x50 with padding 20 gives 140x90. The shadow
     * colour is supplied later as a uniform, so only alpha matters here.
     */
    private static Bitmap createBlurredShadowBitmap(Bitmap sourceBitmap, float sigma, int padding) {
        int sourceW = sourceBitmap.getWidth();
        int sourceH = sourceBitmap.getHeight();
        int outW = sourceW + padding * 2;
        int outH = sourceH + padding * 2;
        if (outW > 0 && outH > 0) {
            Bitmap alpha = sourceBitmap.extractAlpha();
            if (alpha == null) {
                return null;
            } else {
                Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // Flags 7 combine anti-aliasing, bitmap filtering and dithering.
                Paint paint = new Paint(7);
                paint.setColor(-1);
                if (sigma > 0.001F) {
                    paint.setMaskFilter(new BlurMaskFilter(sigma, BlurMaskFilter.Blur.NORMAL));
                }

                canvas.drawBitmap(alpha, (float)padding, (float)padding, paint);
                alpha.recycle();
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a cast shadow: smearAlphaAlongShadow projects the source's alpha into a sheared,
     * stretched band, which is then drawn in white through an optional blur. Output is padded on
     * every side, so 100x100 with padding 112 gives 324x324. Returns null for an empty source or a
     * failed alpha extraction.
     */
    private Bitmap createDirectionalShadowBitmap(Bitmap sourceBitmap, ShadowParams shadow, float sigma, int padding) {
        int sourceW = sourceBitmap.getWidth();
        int sourceH = sourceBitmap.getHeight();
        if (sourceW <= 0 || sourceH <= 0) {
            return null;
        }

        int directionalPadding = padding * 2;
        int outW = sourceW + directionalPadding;
        int outH = sourceH + directionalPadding;
        Bitmap sourceAlpha =  sourceBitmap.extractAlpha();
        if (sourceAlpha == null) {
            return null;
        }

        // getPixels on the alpha-only bitmap still yields ARGB ints, so Color.alpha reads the mask
        // value.
        int[] sourcePixels = new int[sourceW * sourceH];
        sourceAlpha.getPixels(sourcePixels, 0, sourceW, 0, 0, sourceW, sourceH);
        sourceAlpha.recycle();

        // Pixels the projection does not reach stay 0, fully transparent.
        int[] smeared = new int[outW * outH];
        smearAlphaAlongShadow(sourcePixels, sourceW, sourceH, smeared, outW, outH, padding, shadow);
        Bitmap smearBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        smearBitmap.setPixels(smeared, 0, outW, 0, 0, outW, outH);
        // Turned back into an alpha mask so the white paint and blur treat it like the flat shadow
        // path.
        Bitmap smearAlpha =  smearBitmap.extractAlpha();
        smearBitmap.recycle();
        if (smearAlpha == null) {
            return null;
        }

         Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(result);
         Paint paint = new Paint(7);
         paint.setColor(-1);
        if (sigma > 0.001F) {
            paint.setMaskFilter(new BlurMaskFilter(sigma, BlurMaskFilter.Blur.NORMAL));
        }

        // Drawn at 0, 0 because the padding is already built into the projected pixels.
        canvas.drawBitmap(smearAlpha, 0.0F, 0.0F, paint);
        smearAlpha.recycle();

        return  result;
    }

    /**
     * Fills the band between the source's base row and that row moved by the vertical offset. Each
     * output row gets t from 0 at the far end to 1 at the base, reads source row t * (sourceH -
     * 1), and starts offsetX * (1 - t) to the side, so the base stays under the object while the
     * far end is displaced. With sourceH 100, padding 112, angle 180 and factor 1, rows 211..311
     * hold source rows 99..0, a copy mirrored downward.
     */
    private void smearAlphaAlongShadow(
            int[] sourcePixels,
            int sourceW,
            int sourceH,
            int[] outPixels,
            int outW,
            int outH,
            int padding,
            ShadowParams shadow
    ) {
        float topOffsetX = shadowOffsetX(sourceH, shadow);
        float topOffsetY = shadowOffsetY(sourceH, shadow);
        // Bottom row of the source once placed at the padding offset; the band is anchored here.
        float topY = padding + sourceH - 1.0f;
        float bottomY = topOffsetY + topY;
        float bandHeight = topY - bottomY;
        // Near 90 or 270 degrees the vertical offset nearly vanishes; forcing a magnitude of 1
        // keeps the division finite and collapses the shadow to a thin band.
        if (Math.abs(bandHeight) < 1.0f) {
            bandHeight = bandHeight < 0.0f ? -1.0f : 1.0f;
        }

        // At least 1; the later clamp on each rounded index keeps a one-pixel source in range.
        int sourceMaxX = Math.max(1, sourceW - 1);
        int sourceMaxY = Math.max(1, sourceH - 1);
        // One extra row is scanned on each side of the band, clamped to the output; rows whose t
        // falls outside 0..1 are skipped.
        int minY = Math.max(0, (int) Math.floor(Math.min(bottomY, topY) - 1.0f));
        int maxY = Math.min(outH - 1, (int) Math.ceil(Math.max(bottomY, topY) + 1.0f));
        for (int y = minY; y <= maxY; y++) {
            float t = (y - bottomY) / bandHeight;
            if (t < 0.0f || t > 1.0f) {
                continue;
            }

            // Nearest-neighbour lookup: round, then clamp to the source height.
            int sourceY = Math.max(0, Math.min(sourceH - 1, Math.round(t * (float) sourceMaxY)));
            float startX = padding + topOffsetX * (1.0f - t);
            int minX = Math.max(0, (int) Math.floor(startX));
            int maxX = Math.min(outW - 1, (int) Math.ceil(startX + sourceW - 1.0f));
            int outputRow = y * outW;
            for (int x = minX; x <= maxX; x++) {
                // u is the position across the shifted row, 0 at its left edge and 1 at its right;
                // the divisor is at least 1.
                float u = (x - padding - topOffsetX * (1.0f - t)) / Math.max(1.0f, (float) sourceW - 1.0f);
                if (u < 0.0f || u > 1.0f) {
                    continue;
                }

                int sourceX = Math.max(0, Math.min(sourceW - 1, Math.round(u * (float) sourceMaxX)));
                int alpha = Color.alpha(sourcePixels[sourceY * sourceW + sourceX]);
                // Only covered pixels are written, as white carrying the source alpha.
                if (alpha > 0) {
                    outPixels[outputRow + x] = Color.argb(alpha, 255, 255, 255);
                }
            }
        }
    }

    /**
     * Joins every input that changes the prebuilt shadow bitmap into one string. Blur and length
     * are clamped and the angle wrapped, then each is rounded to tenths: blur 37.26 gives 373.
     * Colour, opacity, offsets and gradient are absent because drawShadowQuad applies them each
     * frame, so changing them reuses the texture.
     */
    private String buildCacheKey(String matId, long bitmapIdentity, int cropW, int cropH, CropParams crop, VisibleParams vis, ShadowParams shadow) {
        return matId + ":" + bitmapIdentity + ":" + cropW + "x" + cropH + ":" + BitmapHelper.cropKey(crop) + ":" + Math.round(clampValue(shadow.blur, 0.0F, 100.0F) * 10.0F) + ":" + (this.isThreeDShadow(shadow) ? 1 : 0) + ":"
                + Math.round(this.normalizeAngle(shadow.shapeAngle) * 10.0F) + ":"
                + Math.round(clampValue(shadow.shapeLength, 0.0F, 100.0F) * 10.0F) + ":"
                + (vis.hFlip ? 1 : 0) + ":" + (vis.vFlip ? 1 : 0) + ":" + vis.outlineColor + ":" + vis.outlineThickness + ":" + vis.outlineType + ":" + vis.outlineBlur + ":" + vis.glowSize + ":" + vis.outlineSmooth + ":"
                + vis.outlineDistance;
    }

    /**
     * A NaN value passes through unchanged because both comparisons are false.
     */
    private static float clampValue(float value, float min, float max) {
        if (value < min) {
            return min;
        } else {
            return value > max ? max : value;
        }
    }

    private static float clamp01(float value) {
        return clampValue(value, 0.0F, 1.0F);
    }

    /**
     * Fraction of content width used as the blur radius at blur 100.
     */
    private final static float BLUR_RADIUS_FACTOR = 0.0625f;
    /**
     * Longest side, in pixels, of the bitmap a shadow is built from.
     */
    private final static int SHADOW_SOURCE_MAX_SIZE = 512;
    /**
     * Bounds on flat-shadow padding in pixels; directional padding uses shadowPadding's 2..512
     * instead.
     */
    private final static int SHADOW_TEXTURE_PADDING_MIN = 2;
    private final static int SHADOW_TEXTURE_PADDING_MAX = 128;

    /**
     * One cached shadow texture: cacheKey records the inputs it was built from, and scaleX and
     * scaleY are the padding per side as a fraction of content width and height.
     */
    private static final class ShadowTexture {
        String cacheKey;
        int textureId;
        float scaleX;
        float scaleY;
    }
}
