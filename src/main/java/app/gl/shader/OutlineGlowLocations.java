/*
 * Caches the program id and the locations of two attributes and twenty-two uniforms of a shader
 * that draws a texture with an outline, a glow, rounded corners, a border and an optional crop.
 * Each location is resolved once at construction through the ShaderProgram's own name cache. GL
 * locations belong to one program, so values here cannot be reused for another program even where
 * the names match. Any name the linked program does not use resolves to -1, which GL quietly
 * ignores on upload.
 */
package app.gl.shader;

public final class OutlineGlowLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;

    /**
     * The program takes two textures, the main one and the outline mask, and each has its own
     * uniform location.
     */
    public final int texUniform;
    public final int outlineMaskTexUniform;
    public final int mvpUniform;
    public final int alphaUniform;
    public final int tintUniform;
    public final int texelSizeUniform;
    /**
     * The outline group: colour, thickness, type, blur, smoothing and distance, each resolved
     * separately.
     */
    public final int outlineColorUniform;
    public final int outlineThicknessUniform;
    public final int outlineTypeUniform;
    public final int outlineBlurUniform;
    public final int outlineSmoothUniform;
    public final int outlineDistanceUniform;
    /**
     * The glow group: colour, opacity, size and intensity.
     */
    public final int glowColorUniform;
    public final int glowOpacityUniform;
    public final int glowSizeUniform;
    public final int glowIntensityUniform;
    /**
     * These eight names are the same ones CropFrameLocations looks up, but here they are resolved
     * against this program.
     */
    public final int cornerRadiusUniform;
    public final int cornerSizeUniform;
    public final int borderSizeUniform;
    public final int borderColorUniform;
    public final int cropEnabledUniform;
    public final int cropRectUniform;
    public final int cropRotationUniform;
    public final int cropAspectUniform;

    /**
     * Needs a current GL context for any name not yet in the ShaderProgram's cache.
     */
    public OutlineGlowLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.texUniform = program.getUniformLocation("uTex");
        this.outlineMaskTexUniform = program.getUniformLocation("uOutlineMaskTex");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.alphaUniform = program.getUniformLocation("uAlpha");
        this.tintUniform = program.getUniformLocation("uTint");
        this.texelSizeUniform = program.getUniformLocation("uTexelSize");
        this.outlineColorUniform = program.getUniformLocation("uOutlineColor");
        this.outlineThicknessUniform = program.getUniformLocation("uOutlineThickness");
        this.outlineTypeUniform = program.getUniformLocation("uOutlineType");
        this.outlineBlurUniform = program.getUniformLocation("uOutlineBlur");
        this.outlineSmoothUniform = program.getUniformLocation("uOutlineSmooth");
        this.outlineDistanceUniform = program.getUniformLocation("uOutlineDistance");
        this.glowColorUniform = program.getUniformLocation("uGlowColor");
        this.glowOpacityUniform = program.getUniformLocation("uGlowOpacity");
        this.glowSizeUniform = program.getUniformLocation("uGlowSize");
        this.glowIntensityUniform = program.getUniformLocation("uGlowIntensity");
        this.cornerRadiusUniform = program.getUniformLocation("uCornerRadius");
        this.cornerSizeUniform = program.getUniformLocation("uCornerSize");
        this.borderSizeUniform = program.getUniformLocation("uBorderSize");
        this.borderColorUniform = program.getUniformLocation("uBorderColor");
        this.cropEnabledUniform = program.getUniformLocation("uCropEnabled");
        this.cropRectUniform = program.getUniformLocation("uCropRect");
        this.cropRotationUniform = program.getUniformLocation("uCropRotation");
        this.cropAspectUniform = program.getUniformLocation("uCropAspect");
    }
}
