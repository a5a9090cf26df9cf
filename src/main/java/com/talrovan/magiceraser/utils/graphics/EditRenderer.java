/*
 * Holds the state the canvas GL renderers share, used in order: construct it (identity matrices,
 * the unit quad), call loadPrograms once a GL context is current, then call setView whenever the
 * surface or zoom changes. The getters hand out the live matrix arrays, surface size, targets and
 * program handles, so what one renderer writes the next one sees. ImageStates classifies each
 * material to choose between the light and main programs. The texture helpers create and configure
 * textures and read them back through a temporary framebuffer.
 */
package com.talrovan.magiceraser.utils.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.shader.CropFrameLocations;
import app.gl.shader.GaussianBlurLocations;
import app.gl.shader.ShaderProgram;
import app.gl.shader.ShaderProgramCache;

import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.AdjustParams;
import com.talrovan.magiceraser.models.CropParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import render.ImageState;
import render.OffscreenTextureRenderer;

/**
 * The canvas GL renderer's shared state, as its material and effect renderers use it: the light program (crop,
 * corners, border) and the main program (blur, colour adjustments), the model/view/projection matrices in world
 * units with y up, the unit quad, offscreen targets, texture creation and read-back, and each material's render state.
 */
public class EditRenderer {

    /** Handles of the light program ("light": crop, rounded corners, border, rotation anti-aliasing). */
    public static final class LightProgram {
        /**
         * Locations in the light program; every one is 0 until the CropFrameLocations constructor
         * fills them.
         */
        public int programId, mvpMatrixHandle, alphaHandle, replaceTintHandle, cornerRadiusHandle, halfSizeHandle,
                borderWidthHandle, borderColorHandle, rotationAaHandle, edgeScaleHandle, textureHandle, positionHandle,
                texCoordHandle, cropEnabledHandle, cropRectHandle, cropRotationHandle, cropAspectHandle;

        LightProgram() {
        }

        /**
         * Copies each location under this class's own name; for example, the shader's corner size
         * becomes halfSizeHandle and its AA ramp becomes edgeScaleHandle.
         */
        LightProgram(CropFrameLocations l) {
            programId = l.programId;
            mvpMatrixHandle = l.mvpUniform;
            alphaHandle = l.alphaUniform;
            replaceTintHandle = l.tintUniform;
            cornerRadiusHandle = l.cornerRadiusUniform;
            halfSizeHandle = l.cornerSizeUniform;
            borderWidthHandle = l.borderSizeUniform;
            borderColorHandle = l.borderColorUniform;
            rotationAaHandle = l.aaEnabledUniform;
            edgeScaleHandle = l.aaRampUvUniform;
            textureHandle = l.texUniform;
            positionHandle = l.posAttrib;
            texCoordHandle = l.uvAttrib;
            cropEnabledHandle = l.cropEnabledUniform;
            cropRectHandle = l.cropRectUniform;
            cropRotationHandle = l.cropRotationUniform;
            cropAspectHandle = l.cropAspectUniform;
        }
    }

    /** Handles of the main program ("default": the light program's work plus blur, adjustments and outline). */
    public static final class MainProgram {
        /**
         * Locations in the main program; every one is 0 until it is built from a ShaderProgram.
         */
        public int programId, mvpMatrixHandle, alphaHandle, replaceTintHandle, blurRadiusHandle, blurStrengthHandle,
                blurAngleHandle, blurCenterHandle, blurTypeHandle, blurScaleHandle, brightnessHandle, exposureHandle,
                contrastHandle, saturationHandle, shadowHandle, highlightHandle, fadeHandle, ambianceHandle,
                colorMatrixHandle, cornerRadiusHandle, halfSizeHandle, borderWidthHandle, borderColorHandle,
                rotationAaHandle, edgeScaleHandle, outlineColorHandle, outlineWidthHandle, outlineTypeHandle,
                outlineBlurHandle, outlineSmoothHandle, outlineDistanceHandle, glowColorHandle, glowSizeHandle,
                glowStrengthHandle, outlineOpacityHandle, textureHandle, positionHandle, texCoordHandle,
                cropEnabledHandle, cropRectHandle, cropRotationHandle, cropAspectHandle;

        MainProgram() {
        }

        /**
         * Looks up each location by name, so every string here must match a name used in the
         * "default" shader.
         */
        MainProgram(ShaderProgram p) {
            programId = p.getProgramId();
            mvpMatrixHandle = p.getUniformLocation("uMVP");
            alphaHandle = p.getUniformLocation("uAlpha");
            replaceTintHandle = p.getUniformLocation("uTint");
            blurRadiusHandle = p.getUniformLocation("uBlurRadius");
            blurStrengthHandle = p.getUniformLocation("uBlurStrength");
            blurAngleHandle = p.getUniformLocation("uBlurAngle");
            blurCenterHandle = p.getUniformLocation("uBlurCenter");
            blurTypeHandle = p.getUniformLocation("uBlurType");
            blurScaleHandle = p.getUniformLocation("uBlurScale");
            brightnessHandle = p.getUniformLocation("uBrightness");
            exposureHandle = p.getUniformLocation("uExposure");
            contrastHandle = p.getUniformLocation("uContrast");
            saturationHandle = p.getUniformLocation("uSaturation");
            shadowHandle = p.getUniformLocation("uShadow");
            highlightHandle = p.getUniformLocation("uHighlight");
            fadeHandle = p.getUniformLocation("uFade");
            ambianceHandle = p.getUniformLocation("uAmbiance");
            colorMatrixHandle = p.getUniformLocation("uColorMatrix");
            cornerRadiusHandle = p.getUniformLocation("uCornerRadius");
            halfSizeHandle = p.getUniformLocation("uCornerSize");
            borderWidthHandle = p.getUniformLocation("uBorderSize");
            borderColorHandle = p.getUniformLocation("uBorderColor");
            rotationAaHandle = p.getUniformLocation("uAAEnabled");
            edgeScaleHandle = p.getUniformLocation("uAARampUV");
            outlineColorHandle = p.getUniformLocation("uOutlineColor");
            outlineWidthHandle = p.getUniformLocation("uOutlineThickness");
            outlineTypeHandle = p.getUniformLocation("uOutlineType");
            outlineBlurHandle = p.getUniformLocation("uOutlineBlur");
            outlineSmoothHandle = p.getUniformLocation("uOutlineSmooth");
            outlineDistanceHandle = p.getUniformLocation("uOutlineDistance");
            glowColorHandle = p.getUniformLocation("uGlowColor");
            glowSizeHandle = p.getUniformLocation("uGlowSize");
            glowStrengthHandle = p.getUniformLocation("uGlowIntensity");
            outlineOpacityHandle = p.getUniformLocation("uGlowOpacity");
            textureHandle = p.getUniformLocation("uTex");
            positionHandle = p.getAttribLocation("aPos");
            texCoordHandle = p.getAttribLocation("aUV");
            cropEnabledHandle = p.getUniformLocation("uCropEnabled");
            cropRectHandle = p.getUniformLocation("uCropRect");
            cropRotationHandle = p.getUniformLocation("uCropRotation");
            cropAspectHandle = p.getUniformLocation("uCropAspect");
        }
    }

    /** Works out each material's render state, and which program draws it. */
    public static final class ImageStates {
        public ImageState stateFor(MaterialBase material) {
            // A fresh state is made for each call, so nothing carries over from one material to
            // the next.
            ImageState state = new ImageState();
            VisibleParams v = material.getVisibleParams();
            // Any positive outline thickness turns the outline on.
            state.outlineEnabled = v.outlineThickness > 0;
            // Blur counts only for image and colour materials, when the larger of radius and
            // amount is positive; radius 0 with amount 3 still counts as blurred.
            boolean blurred = (material instanceof ImageMaterial || material instanceof ColorMaterial)
                    && Math.max(v.blurRadius, v.blurAmount) > 0f;
            AdjustParams adjust = material.getAdjustParams();
            // An image counts as adjusted when its AdjustParams are not equal to a newly built
            // AdjustParams; null params count as unadjusted.
            boolean adjusted = material instanceof ImageMaterial && adjust != null && !adjust.equals(new AdjustParams());
            state.effectsActive = blurred || adjusted;
            // A null point list leaves partialEditActive as the new ImageState holds it; an empty
            // list sets it false.
            if (material instanceof ImageMaterial && ((ImageMaterial) material).getPartialEditPoints() != null) {
                state.partialEditActive = !((ImageMaterial) material).getPartialEditPoints().isEmpty();
            }
            return state;
        }

        /** The light program draws a material without blur or adjustments (its outline is a pass of its own). */
        public boolean shouldUseLightProgram(ImageState state, boolean renderingThumbnail) {
            // Outline and partial edits do not force the main program; only blur or adjustments
            // do.
            return !state.effectsActive;
        }
    }

    /** Decides which materials the post-processing passes (e.g. the shadow) may leave out. */
    public static final class PostProcessor {
        /** A hidden or fully transparent material shows nothing, so nothing of it needs post-processing. */
        public boolean isSkippable(MaterialBase material) {
            // Alpha at or below 0, negative values included, counts as fully transparent.
            return !material.isVisible() || material.getVisibleParams().alpha <= 0f;
        }
    }

    /**
     * Placeholders with every handle 0 keep these getters from returning null before loadPrograms.
     */
    private LightProgram lightProgram = new LightProgram();
    private MainProgram mainProgram = new MainProgram();
    /**
     * These three stay null until loadPrograms runs.
     */
    private GaussianBlurLocations blurProgram;
    private ShaderProgram compositeProgram;
    private ShaderProgram colorProgram;
    private final ImageStates imageStates = new ImageStates();
    private final PostProcessor postProcessor = new PostProcessor();
    private final OffscreenTextureRenderer.Targets framebuffers = new OffscreenTextureRenderer.Targets();
    /**
     * All four start as identity. setView rewrites only the view and projection arrays; nothing in
     * this class writes the model or MVP array after construction.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final FloatBuffer quadVertices;
    /**
     * setView keeps this at 1 x 1 or larger.
     */
    private final int[] surfaceSize = {1, 1};
    private float viewScale = 1f;
    private float zoom = 1f;

    public EditRenderer() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
        // Four vertices of x, y, u, v in the order top-left, top-right, bottom-left, bottom-right,
        // which forms the quad's two triangles when drawn as a strip. v is 0 on the top edge (y =
        // 0.5), so a bitmap's first row lands at the top in this y-up space.
        float[] quad = {-0.5f, 0.5f, 0f, 0f, 0.5f, 0.5f, 1f, 0f, -0.5f, -0.5f, 0f, 1f, 0.5f, -0.5f, 1f, 1f};
        // Four bytes per float, in a direct buffer of native byte order as GL vertex pointers
        // need.
        quadVertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to make readers start at the first
        // x.
        quadVertices.put(quad).position(0);
    }

    /** Builds the programs on the current GL context (the programs stay 0, and nothing is drawn, until then). */
    public void loadPrograms(ShaderProgramCache cache) {
        // Must run with the GL context current. The light and default programs come by name; the
        // shadow blur is loaded from the two shader files named.
        lightProgram = new LightProgram(new CropFrameLocations(cache.get("light")));
        mainProgram = new MainProgram(cache.get("default"));
        blurProgram = new GaussianBlurLocations(cache.load("shadow_blur", "core/shadow_pipeline.vert", "core/shadow_blur.frag"));
        // The composite and colour fields both get the same "blit" program.
        compositeProgram = cache.get("blit");
        colorProgram = cache.get("blit");
    }

    /**
     * The surface in pixels and the canvas placement: world units are board pixels, y up, {@code viewScale}
     * board pixels per surface pixel at zoom 1.
     */
    public void setView(int width, int height, float viewScale, float zoom) {
        // Sizes are held at 1 or more so the ortho bounds never coincide, which orthoM rejects
        // with an exception.
        surfaceSize[0] = Math.max(1, width);
        surfaceSize[1] = Math.max(1, height);
        this.viewScale = viewScale;
        this.zoom = zoom;
        float halfW = surfaceSize[0] / 2f;
        float halfH = surfaceSize[1] / 2f;
        // One projection unit per surface pixel, with the origin at the centre and y up: a 1080 x
        // 1920 surface spans -540..540 by -960..960.
        Matrix.orthoM(projectionMatrix, 0, -halfW, halfW, -halfH, halfH, -1f, 1f);
        Matrix.setIdentityM(viewMatrix, 0);
        // The view scales world units by viewScale * zoom; with viewScale 0.5 and zoom 3, one
        // world unit covers 1.5 surface pixels.
        Matrix.scaleM(viewMatrix, 0, viewScale * zoom, viewScale * zoom, 1f);
    }

    public LightProgram getLightProgram() {
        return lightProgram;
    }

    public MainProgram getMainProgram() {
        return mainProgram;
    }

    public GaussianBlurLocations getBlurProgram() {
        return blurProgram;
    }

    public ShaderProgram getCompositeProgram() {
        return compositeProgram;
    }

    public ShaderProgram getColorProgram() {
        return colorProgram;
    }

    public OffscreenTextureRenderer.Targets getFramebuffers() {
        return framebuffers;
    }

    /**
     * This is the live array; later setView calls change its values in place.
     */
    public int[] getSurfaceSize() {
        return surfaceSize;
    }

    public ImageStates getImageStates() {
        return imageStates;
    }

    public PostProcessor getPostProcessor() {
        return postProcessor;
    }

    public VisibleParams getVisibleParams(MaterialBase material) {
        return material.getVisibleParams();
    }

    public float[] getModelMatrix() {
        return modelMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    /** The unit quad (x, y, u, v; 16-byte stride) centred on the origin. */
    public FloatBuffer getQuadVertices() {
        // Rewound on each call because the buffer is shared and a previous user may have left its
        // position elsewhere, such as at 2 to point at u, v.
        quadVertices.position(0);
        return quadVertices;
    }

    public float getViewScale() {
        return viewScale;
    }

    public float getZoom() {
        return zoom;
    }

    /** Surface pixels per world unit. */
    public float getPixelScale() {
        // Same factor that setView puts into the view matrix.
        return viewScale * zoom;
    }

    public float getDefaultBlurType() {
        // Returns 0, the gaussian value, because a null type maps to it.
        return filterTypeToValue(null);
    }

    /** Blur output is premultiplied: blend it so. */
    public void applyBlurState() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colours already carry their alpha, so the source is added as is and the
        // destination is kept by 1 - source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** The main program's crop window (radians) in the source texture; none for a null or identity crop. */
    public void setCropUniforms(CropParams crop, float imageAspect) {
        // Writes to the main program's locations, and GL applies uniforms to the program in use,
        // so call this after the main program is made current.
        boolean enabled = crop != null && !crop.isIdentity();
        GLES20.glUniform1f(mainProgram.cropEnabledHandle, enabled ? 1f : 0f);
        // Without a crop, the full texture rect 0, 0, 1, 1 is sent with no rotation.
        GLES20.glUniform4f(mainProgram.cropRectHandle, enabled ? crop.x : 0f, enabled ? crop.y : 0f,
                enabled ? crop.width : 1f, enabled ? crop.height : 1f);
        GLES20.glUniform1f(mainProgram.cropRotationHandle, enabled ? crop.rotation : 0f);
        // A non-positive aspect falls back to 1.
        GLES20.glUniform1f(mainProgram.cropAspectHandle, enabled && imageAspect > 0f ? imageAspect : 1f);
    }

    /** The size of a material's texture: its bitmap's (0 x 0 when it has none). */
    public int[] getMaterialTextureSize(MaterialBase material) {
        // Colour and other materials, and images with no bitmap or a recycled one, get 0 x 0.
        if (material instanceof ImageMaterial) {
            Bitmap bitmap = ((ImageMaterial) material).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                return new int[]{bitmap.getWidth(), bitmap.getHeight()};
            }
        }
        return new int[]{0, 0};
    }

    /** Width / height of the image's source (its bitmap, else its layer size). */
    public float getImageAspect(ImageMaterial material) {
        Bitmap bitmap = material.getBitmap();
        // Requiring a height above 0 keeps the division finite; a 1920 x 1080 bitmap gives about
        // 1.78.
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getHeight() > 0) {
            return bitmap.getWidth() / (float) bitmap.getHeight();
        }
        VisibleParams v = material.getVisibleParams();
        // Falls back to the layer's width / height, and to 1 when its height is not positive.
        return v.height > 0 ? v.width / (float) v.height : 1f;
    }

    public int createTexture() {
        int[] id = new int[1];
        // Only reserves a texture name; storage and sampling are set when a bitmap is uploaded.
        GLES20.glGenTextures(1, id, 0);
        return id[0];
    }

    /** Sampling of the texture just uploaded from {@code bitmap} (bound to GL_TEXTURE_2D). */
    public void onTextureUploaded(Bitmap bitmap) {
        // Linear filtering without mipmaps, plus edge clamping, keeps a texture of any size usable
        // in OpenGL ES 2.0, non-power-of-two sizes included.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** The pixels of a w x h texture, read through a framebuffer of its own; null if it cannot be attached. */
    public Bitmap readTextureBitmap(int textureId, int width, int height) {
        int[] saved = new int[1];
        // The current framebuffer binding is saved and bound again below, so the caller's render
        // target stays in place.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        // Attaches mip level 0 of the texture as the only colour target.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        Bitmap bitmap = null;
        // An incomplete framebuffer, such as one whose texture format cannot be rendered to, skips
        // the read and yields null.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // Four bytes per RGBA pixel: 100 x 50 needs 20000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // RGBA bytes match ARGB_8888's in-memory layout, so they copy straight in; row 0 of
            // the bitmap is the texture's GL row at y = 0.
            bitmap.copyPixelsFromBuffer(pixels);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
        // Deleted once the caller's framebuffer is bound again; the attached texture itself is
        // left in place.
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        return bitmap;
    }

    /** The main program's blur kind: 0 gaussian (also for none or unknown), 1 angular (motion), 2 radial (zoom). */
    public static float filterTypeToValue(String type) {
        // The synonyms pair up: angular and motion give 1, radial and zoom give 2.
        if ("angular".equals(type) || "motion".equals(type)) return 1f;
        if ("radial".equals(type) || "zoom".equals(type)) return 2f;
        return 0f;
    }

    /** A 0..100 setting mapped linearly onto min..max (values outside 0..100 are held at the ends). */
    public static float interpolate(int raw, float min, float max) {
        // Clamps before scaling: raw 150 gives t = 1 and so max; raw 25 with min -1 and max 1
        // gives -0.5.
        float t = Math.max(0, Math.min(100, raw)) / 100f;
        return min + (max - min) * t;
    }
}
