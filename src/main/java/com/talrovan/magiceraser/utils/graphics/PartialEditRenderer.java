/*
 * Applies per-point color adjustments to a source GL texture and returns an output texture for
 * each material, reusing that texture while nothing that affects it has changed. renderPartialEdit
 * looks up a cache keyed by material id. On a miss it draws one mask for each of eight adjustment
 * parameters by stamping a radial brush texture at up to eight control points. It then draws the
 * source through an effect shader that samples those masks into the entry's framebuffer. The mask
 * framebuffers, quad buffers and brush texture are shared by all entries; each entry owns its
 * output framebuffer and reshape warper. Every method that issues GL calls needs the renderer's GL
 * context current, including release and retainOnly.
 */
package com.talrovan.magiceraser.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.features.CanPartialEdit;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.graphics.shader.ShaderLoader;

import rendering.GlLimits;
import rendering.RenderContext;
import app.reshape.ReshapeMesh;
import app.gl.shader.ShaderProgram;
import stages.PartialEditStage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Applies control-point based partial adjustments and caches the result per material. */
final class PartialEditRenderer implements PartialEditStage {

    // Mask order; matches the order of the mask samplers bound in the effect pass
    private static final ControlPoint.Param[] paramOrder = {
            ControlPoint.Param.BRIGHTNESS,
            ControlPoint.Param.CONTRAST,
            ControlPoint.Param.SATURATION,
            ControlPoint.Param.VIBRANCE,
            ControlPoint.Param.HIGHLIGHT,
            ControlPoint.Param.SHADOW,
            ControlPoint.Param.TEMPERATURE,
            ControlPoint.Param.TINT,
    };

    /**
     * Edge length in pixels of the square brush bitmap. It is also sent to the mask shader as
     * uStampSize and used as the divisor of the scope scale. The gradient in createBrushTexture
     * hard-codes half of it (128), so those literals must change with it.
     */
    private static final int BRUSH_TEX_SIZE = 256;
    /**
     * Extra enlargement applied to each point's scope when it is turned into a stamp scale rate in
     * renderMask.
     */
    private static final float SCOPE_SCALE = 1.2f;

    /** Params hash: includes crop and control point data so unchanged materials hit the cache. */
    static long hashMaterial(ImageMaterial mat) {
        // Starts from the blur renderer's params hash and folds in more fields with the usual
        // multiply-by-31 scheme. Equal hashes are treated as unchanged output, so every field that
        // affects this pass must be folded in here.
        long h = BlurMaterialRenderer.computeParamsHash(mat);

        // Include crop data
        CropParams cp = mat.getCropParams();
        if (cp != null) {
            // Float.floatToIntBits hashes the exact bit pattern, so even a tiny change in crop or
            // rotation alters the hash.
            h = h * 31L + Float.floatToIntBits(cp.x);
            h = h * 31L + Float.floatToIntBits(cp.y);
            h = h * 31L + Float.floatToIntBits(cp.width);
            h = h * 31L + Float.floatToIntBits(cp.height);
            h = h * 31L + Float.floatToIntBits(cp.rotation);
        }
        // Include control point data
        List<ControlPoint> pts = mat.getPartialEditPoints();
        // The point count goes in before the points themselves. A null list and an empty list both
        // contribute 0.
        h = h * 31L + (pts == null ? 0 : pts.size());
        if (pts != null) {
            for (ControlPoint cpt : pts) {
                h = h * 31L + Float.floatToIntBits(cpt.posX);
                h = h * 31L + Float.floatToIntBits(cpt.posY);
                h = h * 31L + Float.floatToIntBits(cpt.scope);
                h = h * 31L + Float.floatToIntBits(cpt.brightness);
                h = h * 31L + Float.floatToIntBits(cpt.contrast);
                h = h * 31L + Float.floatToIntBits(cpt.saturation);
                h = h * 31L + Float.floatToIntBits(cpt.vibrance);
                h = h * 31L + Float.floatToIntBits(cpt.highlight);
                h = h * 31L + Float.floatToIntBits(cpt.shadow);
                h = h * 31L + Float.floatToIntBits(cpt.temperature);
                h = h * 31L + Float.floatToIntBits(cpt.tint);
            }
        }
        // Any overflow just wraps around, which is harmless for a hash.
        return h;
    }

    // Shaders
    private MaskUniforms maskUniforms;     // partial_gen_mask
    /**
     * Both uniform holders stay null until ensureInitialized runs; release sets them back to null.
     */
    private EffectUniforms effectUniforms; // partial_effect

    // Per-parameter mask FBOs (shared, reused across cache entries)
    private final int[] fboIds = new int[8];
    /**
     * fboTex[i] is the color attachment of fboIds[i]. Index i matches paramOrder[i] and texture
     * unit 1 + i in the effect pass.
     */
    private final int[] fboTex = new int[8];
    /**
     * Current size of all eight mask framebuffers. Zero means none are allocated.
     */
    private int cachedFboW = 0;
    private int cachedFboH = 0;

    // Vertex buffers
    private FloatBuffer posBuffer;
    private FloatBuffer uvBuffer;

    // Static brush texture (radial gradient alpha)
    private int brushTexId = 0;

    // Per-image output textures cache (multi-image support)
    private final HashMap<String, CacheEntry> cache = new HashMap<>();

    private boolean initialized = false;

    // ── CacheEntry ─────────────────────────────────────────────────────────

    private static final class CacheEntry {
        /**
         * Output framebuffer and its texture, sized w by h. The texture id is what
         * renderPartialEdit returns on a cache hit.
         */
        int    fboId;
        int    texId;
        int    w, h;
        /**
         * Params hash from hashMaterial at the last successful render. Together with size and
         * bitmap identity it decides whether the cached texture can be returned.
         */
        long   lastPreRenderParamsHash;
        /**
         * System.identityHashCode of the material's bitmap at that render, or 0 when there was no
         * live bitmap. Swapping in a different Bitmap object therefore forces a re-render even if
         * the params hash is unchanged.
         */
        int    lastBitmapIdentity = 0;
        ReshapeMesh pointWarper; // null when no reshape is committed
        /**
         * Long.MIN_VALUE marks "no reshape hash recorded". buildPointCoords resets to it whenever
         * no committed reshape exists.
         */
        long   lastReshapeHash = Long.MIN_VALUE;
        CacheEntry(int fboId, int texId, int w, int h) {
            this.fboId = fboId; this.texId = texId;
            this.w = w; this.h = h;
        }
    }

    // ── PartialEditStage ───────────────────────────────────────────────────

    @Override
    public int renderPartialEdit(RenderContext ctx, MaterialBase material, int srcTex) {
        // A zero source texture or a material without partial-edit support passes through
        // unchanged. The same holds for a missing or empty point list, checked just below.
        if (srcTex == 0 || !(material instanceof CanPartialEdit)) return srcTex;
        ImageMaterial mat = (ImageMaterial) material;
        List<ControlPoint> points = mat.getPartialEditPoints();
        if (points == null || points.isEmpty()) return srcTex;

        // Lazy-init shaders in the renderer's GL context.
        ensureInitialized(ctx);

        // Control-point coords are normalized [0..1], so the effect does not depend on
        // the processing size.
        int[] wh = computeSize(mat);
        int w = wh[0]; int h = wh[1];
        // A non-positive size would make the framebuffer allocation invalid, so the source is
        // passed through instead.
        if (w <= 0 || h <= 0) return srcTex;

        // Stays 0 when the bitmap is null or recycled, so in that case a cache hit depends only on
        // size and hash.
        int bmpIdentity = 0;
        Bitmap rb = mat.getBitmap();
        if (rb != null && !rb.isRecycled()) {
            bmpIdentity = System.identityHashCode(rb);
        }

        long hash = hashMaterial(mat);
        String matId = mat.getId();
        CacheEntry entry = cache.get(matId);
        // Cache hit: same output size, same params hash and same bitmap object, so the texture
        // from the last render is still correct.
        if (entry != null && entry.w == w && entry.h == h
                && entry.lastPreRenderParamsHash == hash
                && entry.lastBitmapIdentity == bmpIdentity) {
            return entry.texId;
        }

        // Allocate a fresh output FBO when the size changed
        CacheEntry newEntry;
        // A same-size entry is reused and its texture is redrawn in place. Its reshape warper is
        // also kept, so buildPointCoords can skip rebuilding it. A size change deletes the old
        // framebuffer and texture and replaces the map entry, which also drops its warper.
        if (entry != null && entry.w == w && entry.h == h) {
            newEntry = entry;
        } else {
            // Release old entry if it had different dimensions
            if (entry != null) releaseEntry(entry);
            newEntry = createCacheEntry(w, h);
            cache.put(matId, newEntry);
        }

        // Save current GL state
        int[] savedFbo = new int[1];
        int[] savedViewport = new int[4];
        // The caller's framebuffer, viewport, scissor and blend state are captured here because
        // every pass below rebinds framebuffers and viewports. Scissor and blend are switched off
        // so each full-screen quad overwrites every pixel of its target instead of being clipped
        // or mixed with the cleared color.
        boolean wasScissor = android.opengl.GLES20.glIsEnabled(android.opengl.GLES20.GL_SCISSOR_TEST);
        boolean wasBlend   = android.opengl.GLES20.glIsEnabled(android.opengl.GLES20.GL_BLEND);
        android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_FRAMEBUFFER_BINDING, savedFbo, 0);
        android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_VIEWPORT, savedViewport, 0);

        try {
            if (wasScissor) android.opengl.GLES20.glDisable(android.opengl.GLES20.GL_SCISSOR_TEST);
            if (wasBlend)   android.opengl.GLES20.glDisable(android.opengl.GLES20.GL_BLEND);

            // Mask FBOs are capped at 1024 px on the longer side.
            int[] fitDimsMask = AdjustRenderer.fitSize(w, h, 1024);
            // Each mask side is raised to at least 16 pixels, so a very thin image still gets a
            // usable mask. For example, 1024 by 8 becomes 1024 by 16. Masks may be smaller than
            // the output; the effect pass samples them through 0..1 UVs with linear filtering.
            int maskMaxW = Math.max(16, fitDimsMask[0]);
            int maskMaxH = Math.max(16, fitDimsMask[1]);
            // This must run before the mask loop, because it may recreate the shared mask
            // framebuffers and reset cachedFboW/H, which the loop passes on.
            ensureSize(maskMaxW, maskMaxH);
            // ── Reshape warp: control points follow the committed reshape
            float[] pointCoords = buildPointCoords(newEntry, mat, points, w, h);

            // ── Per-parameter mask generation ──────────────────────────────────
            for (int i = 0; i < 8; i++) {
                // One pass per entry of paramOrder. Mask i is written into fboIds[i], whose
                // texture fboTex[i] is bound on unit 1 + i by applyEffect, so both orders must
                // stay in step.
                renderMask(paramOrder[i], points, pointCoords,
                        srcTex, w, h,
                        fboIds[i], cachedFboW, cachedFboH);
            }

            // ── Effect apply: srcTex + mask textures → newEntry FBO ────────────
            applyEffect(srcTex, newEntry.fboId, w, h);

        } finally {
            // Restore GL state
            android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, savedFbo[0]);
            // The finally block runs even if a pass throws, so the caller's framebuffer and
            // viewport are always restored.
            android.opengl.GLES20.glViewport(savedViewport[0], savedViewport[1],
                    savedViewport[2], savedViewport[3]);
            // The program is not restored to what was active before. The context's base shader is
            // left bound for whoever draws next.
            android.opengl.GLES20.glUseProgram(ctx.getBaseShader().program);
            if (wasBlend)   android.opengl.GLES20.glEnable(android.opengl.GLES20.GL_BLEND);
            if (wasScissor) android.opengl.GLES20.glEnable(android.opengl.GLES20.GL_SCISSOR_TEST);
        }

        // The hash and bitmap identity are recorded only after every pass has completed. If a pass
        // throws, the next call sees a miss and redraws.
        newEntry.lastPreRenderParamsHash = hash;
        newEntry.lastBitmapIdentity = bmpIdentity;
        return newEntry.texId;
    }

    /**
     * Pass-through depends on the partialEditActive flag in the context's state cache for this
     * material. Materials without partial-edit support always pass through.
     */
    @Override
    public boolean isPassThrough(RenderContext ctx, MaterialBase material) {
        if (!(material instanceof CanPartialEdit)) return true;
        return !ctx.getStateCache().get(material).partialEditActive;
    }

    /**
     * Frees every output entry, the shared mask framebuffers and the brush texture, then clears
     * initialized so the next render reloads the shaders and buffers. Must run with the GL context
     * current.
     */
    void release() {
        for (CacheEntry e : cache.values()) releaseEntry(e);
        cache.clear();
        releaseAll();
        if (brushTexId != 0) { android.opengl.GLES20.glDeleteTextures(1, new int[]{brushTexId}, 0); brushTexId = 0; }
        initialized = false;
        maskUniforms = null;
        effectUniforms = null;
    }

    /**
     * Deletes the GL objects of every cached entry whose material id is not in keepIds. Removal
     * goes through the iterator so the map can be changed while it is being walked.
     */
    void retainOnly(Set<String> keepIds) {
        Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CacheEntry> e = it.next();
            if (!keepIds.contains(e.getKey())) {
                releaseEntry(e.getValue());
                it.remove();
            }
        }
    }

    // ── Mask pass ──────────────────────────────────────────────────────────

    private void renderMask(ControlPoint.Param param,
                            List<ControlPoint> points,
                            float[] pointCoords,
                            int srcTex, int contentW, int contentH,
                            int fboId, int fboW, int fboH) {

        // When no point has a nonzero intensity for this parameter, stamping would add nothing, so
        // the draw is skipped after the clear.
        boolean shortCircuit = !hasIntensity(points, param);

        // Bind output FBO and clear
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, fboId);
        android.opengl.GLES20.glViewport(0, 0, fboW, fboH);
        // The clear happens even on the short-circuit path. These framebuffers are shared across
        // images, and a skipped parameter must not leave another image's mask behind; it is left
        // opaque black.
        android.opengl.GLES20.glClearColor(0, 0, 0, 1);
        android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT);

        if (shortCircuit) return;

        android.opengl.GLES20.glUseProgram(maskUniforms.program);

        // Only the first eight points are drawn, matching the fixed array size of the shader
        // uniforms. Unused slots keep intensity 0 and scale rate 0, and uPointCount tells the
        // shader how many slots are filled.
        int count = Math.min(points.size(), 8);
        float[] intensity = new float[8];
        float[] scaleRate = new float[8];

        // CPU-side scope: scope * max(contentW, contentH) * SCOPE_SCALE / BRUSH_TEX_SIZE
        float scopeScale = (float) Math.max(contentW, contentH) * SCOPE_SCALE / BRUSH_TEX_SIZE;
        for (int k = 0; k < count; k++) {
            ControlPoint cp = points.get(k);
            intensity[k] = cp.intensityFor(param);
            // The rate is floored at 0.02, so a scope of 0.001 (giving 0.009375 above) still
            // stamps at 0.02 rather than vanishing.
            scaleRate[k] = Math.max(0.02f, cp.scope * scopeScale);
        }

        // pointCoords always holds 16 floats, one u,v pair for each of the eight slots, so
        // uploading eight vec2 values never reads past the array.
        android.opengl.GLES20.glUniform2fv(maskUniforms.posUniform, 8, pointCoords, 0);
        android.opengl.GLES20.glUniform1fv(maskUniforms.intensityUniform, 8, intensity, 0);
        android.opengl.GLES20.glUniform1fv(maskUniforms.scaleRateUniform, 8, scaleRate, 0);
        android.opengl.GLES20.glUniform1i(maskUniforms.pointCountUniform, count);
        android.opengl.GLES20.glUniform2f(maskUniforms.baseSizeUniform, (float) contentW, (float) contentH);
        android.opengl.GLES20.glUniform2f(maskUniforms.stampSizeUniform,
                (float) BRUSH_TEX_SIZE, (float) BRUSH_TEX_SIZE);

        // Bind srcTex to unit 0
        android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE0);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, srcTex);
        android.opengl.GLES20.glUniform1i(maskUniforms.srcTexUniform, 0);

        // Bind brush texture to unit 1
        android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE1);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, brushTexId);
        android.opengl.GLES20.glUniform1i(maskUniforms.stampTexUniform, 1);

        drawQuad(maskUniforms.positionAttrib, maskUniforms.uvAttrib);
    }

    // ── Effect apply pass ──────────────────────────────────────────────────

    private void applyEffect(int srcTex, int fboId, int w, int h) {
        // The effect pass renders at the full output size into the entry's framebuffer. It clears
        // to transparent, unlike the opaque black used for masks.
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, fboId);
        android.opengl.GLES20.glViewport(0, 0, w, h);
        android.opengl.GLES20.glClearColor(0, 0, 0, 0);
        android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT);
        android.opengl.GLES20.glUseProgram(effectUniforms.program);

        android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE0);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, srcTex);
        android.opengl.GLES20.glUniform1i(effectUniforms.srcTexUniform, 0);

        // Locations are listed in paramOrder order, so maskLocations[i] receives the mask drawn
        // for paramOrder[i].
        int[] maskLocations = {
                effectUniforms.maskBrightnessUniform,
                effectUniforms.maskContrastUniform,
                effectUniforms.maskSaturationUniform,
                effectUniforms.maskVibranceUniform,
                effectUniforms.maskHighlightUniform,
                effectUniforms.maskShadowUniform,
                effectUniforms.maskTemperatureUniform,
                effectUniforms.maskTintUniform,
        };
        // Mask textures go on units 1..8, in paramOrder
        for (int i = 0; i < 8; i++) {
            android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE1 + i);
            android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, fboTex[i]);
            android.opengl.GLES20.glUniform1i(maskLocations[i], i + 1);
        }

        drawQuad(effectUniforms.positionAttrib, effectUniforms.uvAttrib);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static CacheEntry createCacheEntry(int w, int h) {
        // createFramebuffer leaves the new framebuffer and texture bound. The previous bindings
        // are captured here and restored after it returns.
        int[] oldFbo = new int[1];
        int[] oldTex = new int[1];
        android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_FRAMEBUFFER_BINDING, oldFbo, 0);
        android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_TEXTURE_BINDING_2D,   oldTex, 0);

        int[] fbo = new int[1];
        int[] tex = new int[1];
        createFramebuffer(w, h, fbo, tex);

        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, oldFbo[0]);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, oldTex[0]);

        return new CacheEntry(fbo[0], tex[0], w, h);
    }

    /** Creates an RGBA texture of the given size and a framebuffer with it as color attachment. */
    private static void createFramebuffer(int w, int h, int[] fbo, int[] tex) {
        // The texture gets storage but no data (null pixels). Its contents are undefined until a
        // pass clears or draws into it.
        android.opengl.GLES20.glGenFramebuffers(1, fbo, 0);
        android.opengl.GLES20.glGenTextures(1, tex, 0);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, tex[0]);
        android.opengl.GLES20.glTexImage2D(android.opengl.GLES20.GL_TEXTURE_2D, 0,
                android.opengl.GLES20.GL_RGBA, w, h, 0,
                android.opengl.GLES20.GL_RGBA, android.opengl.GLES20.GL_UNSIGNED_BYTE, null);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping with no mipmaps keeps non-power-of-two sizes usable in OpenGL ES
        // 2.0.
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        // The new framebuffer and texture are left bound. Callers rebind whatever they need
        // afterwards.
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, fbo[0]);
        android.opengl.GLES20.glFramebufferTexture2D(android.opengl.GLES20.GL_FRAMEBUFFER,
                android.opengl.GLES20.GL_COLOR_ATTACHMENT0, android.opengl.GLES20.GL_TEXTURE_2D, tex[0], 0);
    }

    /**
     * Zero ids are skipped. The ids on the entry are not cleared, so the entry must be dropped or
     * replaced after this call, as every caller does.
     */
    private static void releaseEntry(CacheEntry entry) {
        int fbo = entry.fboId;
        if (fbo != 0) {
            android.opengl.GLES20.glDeleteFramebuffers(1, new int[]{fbo}, 0);
        }
        int tex = entry.texId;
        if (tex != 0) {
            android.opengl.GLES20.glDeleteTextures(1, new int[]{tex}, 0);
        }
    }

    private void ensureInitialized(RenderContext ctx) {
        // Runs once per initialization; release resets the flag so this runs again on the next
        // render.
        if (initialized) return;
        ShaderLoader loader = new ShaderLoader();
        ShaderProgram maskShader   = loader.loadProgram("partial_gen_mask", "core/partial_gen_mask.vert", "core/partial_gen_mask.frag");
        ShaderProgram effectShader = loader.loadProgram("partial_effect",   "core/partial_effect.vert",   "core/partial_effect.frag");
        maskUniforms = new MaskUniforms(maskShader);
        effectUniforms = new EffectUniforms(effectShader);

        // Two triangles covering clip space from -1 to 1. UVs map them to 0..1 with (0,0) at the
        // bottom-left corner.
        float[] pos = {
                -1f, -1f,   1f, -1f,  -1f, 1f,
                 1f, -1f,   1f,  1f,  -1f, 1f,
        };
        float[] uv = {
                0f, 0f,  1f, 0f,  0f, 1f,
                1f, 0f,  1f, 1f,  0f, 1f,
        };
        posBuffer = createFloatBuffer(pos);
        uvBuffer  = createFloatBuffer(uv);

        brushTexId = createBrushTexture();
        initialized = true;
    }

    /** Reallocates the mask FBOs when the requested size changes. */
    private void ensureSize(int w, int h) {
        // Checking fboIds[0] covers the state after releaseAll, where ids and cached sizes are all
        // zero.
        if (cachedFboW == w && cachedFboH == h && fboIds[0] != 0) return;
        // All eight masks share one size, so any change reallocates the whole set.
        releaseAll();

        for (int i = 0; i < 8; i++) {
            int[] fbo = new int[1], tex = new int[1];
            createFramebuffer(w, h, fbo, tex);
            fboIds[i] = fbo[0];
            fboTex[i] = tex[0]; // mask texture, sampled in the effect pass
        }
        cachedFboW = w;
        cachedFboH = h;
    }

    /**
     * Zeroing the ids and sizes lets ensureSize recognize that nothing is allocated and
     * reallocate.
     */
    private void releaseAll() {
        for (int i = 0; i < 8; i++) {
            if (fboIds[i] != 0) {
                android.opengl.GLES20.glDeleteFramebuffers(1, new int[]{fboIds[i]}, 0);
            }
            if (fboTex[i] != 0) {
                android.opengl.GLES20.glDeleteTextures(1, new int[]{fboTex[i]}, 0);
            }
            fboIds[i] = 0;
            fboTex[i] = 0;
        }
        cachedFboW = 0;
        cachedFboH = 0;
    }

    private void drawQuad(int posLocation, int uvLocation) {
        // glVertexAttribPointer reads a client-side buffer from its current position, so both
        // buffers are rewound before each draw.
        posBuffer.position(0);
        android.opengl.GLES20.glEnableVertexAttribArray(posLocation);
        android.opengl.GLES20.glVertexAttribPointer(posLocation, 2,
                android.opengl.GLES20.GL_FLOAT, false, 0, posBuffer);
        uvBuffer.position(0);
        android.opengl.GLES20.glEnableVertexAttribArray(uvLocation);
        android.opengl.GLES20.glVertexAttribPointer(uvLocation, 2,
                android.opengl.GLES20.GL_FLOAT, false, 0, uvBuffer);
        android.opengl.GLES20.glDrawArrays(android.opengl.GLES20.GL_TRIANGLES, 0, 6);
        // The attribute arrays are disabled after the draw so their enabled state does not carry
        // over into other draws on the same context.
        android.opengl.GLES20.glDisableVertexAttribArray(posLocation);
        android.opengl.GLES20.glDisableVertexAttribArray(uvLocation);
    }

    private static FloatBuffer createFloatBuffer(float[] arr) {
        // GL reads client-side vertex data from a direct buffer in native byte order, four bytes
        // per float.
        FloatBuffer buf = ByteBuffer.allocateDirect(arr.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buf.put(arr); buf.position(0); return buf;
    }

    // ── Static helpers ─────────────────────────────────────────────────────

    private static int[] computeSize(ImageMaterial mat) {
        // Output size follows the bitmap, capped to the GL maximum texture size by fitSize.
        int maxDim = GlLimits.getMaxTextureSize();
        Bitmap bmp = mat.getBitmap();
        int bw = 0, bh = 0;
        if (bmp != null && !bmp.isRecycled()) {
            bw = bmp.getWidth();
            bh = bmp.getHeight();
        }
        // Without a live bitmap, the visible-params size is used instead, raised to at least 1 by
        // 1.
        if (bw <= 0 || bh <= 0) {
            VisibleParams out = mat.getVisibleParams();
            bw = Math.max(1, out.width);
            bh = Math.max(1, out.height);
        }
        return AdjustRenderer.fitSize(bw, bh, maxDim);
    }

    /**
     * Returns the point coords (interleaved u,v) for the mask shader. When a reshape is
     * committed, each point is mapped through the reshape mesh; otherwise the raw
     * point.posX/Y are used.
     */
    private static float[] buildPointCoords(CacheEntry entry,
                                            ImageMaterial mat,
                                            List<ControlPoint> points,
                                            int contentW, int contentH) {
        // Only the first eight points get coordinates. The rest of the 16-float array stays 0 for
        // empty shader slots.
        int n = Math.min(points.size(), 8);
        float[] out = new float[16];

        ReshapeParams rp = mat.getReshapeParams();
        if (rp == null || !rp.hasCommittedRenderableData()) {
            // No mesh — drop cache so a later reshape doesn't reuse a stale warp
            entry.pointWarper = null;
            entry.lastReshapeHash = Long.MIN_VALUE;
        } else {
            long hash = ReshapeRenderer.getStrokesHash(mat);
            // Aspect ratio of the content, for example 2000 / 1500 ≈ 1.333, used when the mesh is
            // built and when it is checked for reuse.
            float aspect = (float) contentW / (float) contentH;
            // The cached mesh is rebuilt when none exists, when the committed strokes hash
            // changed, or when its grid no longer matches this aspect and size.
            if (entry.pointWarper == null
                    || entry.lastReshapeHash != hash
                    || !entry.pointWarper.matchesGrid(aspect, contentW, contentH)) {
                entry.pointWarper = new ReshapeMesh(aspect, contentW, contentH, false);
                entry.pointWarper.setStrokes(rp.strokes);
                entry.lastReshapeHash = hash;
            }
        }

        for (int k = 0; k < n; k++) {
            ControlPoint cp = points.get(k);
            if (entry.pointWarper != null) {
                // sampleWarp writes the warped u,v pair straight into out at offset k * 2.
                entry.pointWarper.sampleWarp(cp.posX, cp.posY, out, k * 2);
            } else {
                out[k * 2]     = cp.posX;
                out[k * 2 + 1] = cp.posY;
            }
        }
        return out;
    }

    /** Radial white-to-transparent brush stamp used by the mask shader. */
    private static int createBrushTexture() {
        Bitmap bmp = Bitmap.createBitmap(BRUSH_TEX_SIZE, BRUSH_TEX_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stops at 0, 0.4 and 1 keep the stamp fully opaque white out to 40% of the 128-pixel
        // radius, then fade it to transparent at the edge. Corners outside the circle stay
        // transparent in the new bitmap.
        paint.setShader(new RadialGradient(128f, 128f, 128f,
                new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(128f, 128f, 128f, paint);

        int[] tex = new int[1];
        android.opengl.GLES20.glGenTextures(1, tex, 0);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, tex[0]);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D,
                android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        // The bitmap is uploaded with GLUtils and then recycled, since GL keeps its own copy. The
        // brush texture is left bound on the active unit.
        GLUtils.texImage2D(android.opengl.GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        return tex[0];
    }

    private static final class MaskUniforms {
        final int program;
        final int srcTexUniform;     // uSrcTex (unit 0)
        final int stampTexUniform;   // uStampTex (unit 1)
        final int baseSizeUniform;   // uBaseSize
        final int stampSizeUniform;  // uStampSize
        final int pointCountUniform; // uPointCount
        final int posUniform;        // uPos
        final int intensityUniform;  // uIntensity
        final int scaleRateUniform;  // uScaleRate
        final int positionAttrib;
        final int uvAttrib;

        /**
         * Attribute and uniform locations are looked up once by name. The names must match the
         * mask shader source.
         */
        MaskUniforms(ShaderProgram p) {
            program = p.getProgramId();
            positionAttrib = p.getAttribLocation("aPos");
            uvAttrib = p.getAttribLocation("aUV");
            srcTexUniform     = p.getUniformLocation("uSrcTex");
            stampTexUniform   = p.getUniformLocation("uStampTex");
            baseSizeUniform   = p.getUniformLocation("uBaseSize");
            stampSizeUniform  = p.getUniformLocation("uStampSize");
            pointCountUniform = p.getUniformLocation("uPointCount");
            posUniform        = p.getUniformLocation("uPos");
            intensityUniform  = p.getUniformLocation("uIntensity");
            scaleRateUniform  = p.getUniformLocation("uScaleRate");
        }
    }

    private static final class EffectUniforms {
        final int program;
        final int srcTexUniform;
        final int maskBrightnessUniform;
        final int maskContrastUniform;
        final int maskSaturationUniform;
        final int maskVibranceUniform;
        final int maskHighlightUniform;
        final int maskShadowUniform;
        final int maskTemperatureUniform;
        final int maskTintUniform;
        final int positionAttrib;
        final int uvAttrib;

        /**
         * Each mask location must correspond to the sampler for the same parameter in the effect
         * shader, as applyEffect binds them in paramOrder.
         */
        EffectUniforms(ShaderProgram p) {
            program = p.getProgramId();
            positionAttrib = p.getAttribLocation("aPos");
            uvAttrib = p.getAttribLocation("aUV");
            srcTexUniform          = p.getUniformLocation("uSrcTex");
            maskBrightnessUniform  = p.getUniformLocation("uMaskBrightness");
            maskContrastUniform    = p.getUniformLocation("uMaskContrast");
            maskSaturationUniform  = p.getUniformLocation("uMaskSaturation");
            maskVibranceUniform    = p.getUniformLocation("uMaskVibrance");
            maskHighlightUniform   = p.getUniformLocation("uMaskHighlight");
            maskShadowUniform      = p.getUniformLocation("uMaskShadow");
            maskTemperatureUniform = p.getUniformLocation("uMaskTem");
            maskTintUniform        = p.getUniformLocation("uMaskTint");
        }
    }

    private static boolean hasIntensity(List<ControlPoint> points, ControlPoint.Param param) {
        // Returns true as soon as any point has a nonzero intensity for the parameter. An empty
        // list returns false.
        for (ControlPoint cp : points)
            if (cp.intensityFor(param) != 0f) return true;
        return false;
    }

}
