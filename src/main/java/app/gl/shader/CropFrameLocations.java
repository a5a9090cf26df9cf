/*
 * Caches the program id and the locations of two attributes and fourteen uniforms of a textured
 * quad shader with rounded corners, a border, an optional rotated crop rectangle and an
 * anti-aliasing ramp. Resolving them once at construction keeps glGetUniformLocation calls out of
 * each frame.
 */
package app.gl.shader;

public final class CropFrameLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;
    public final int texUniform;
    public final int mvpUniform;
    public final int alphaUniform;
    public final int tintUniform;
    public final int cornerRadiusUniform;
    public final int cornerSizeUniform;
    public final int borderSizeUniform;
    public final int borderColorUniform;
    /**
     * The crop uniforms are all resolved even when cropping is off, so one object serves both
     * modes.
     */
    public final int cropEnabledUniform;
    public final int cropRectUniform;
    public final int cropRotationUniform;
    public final int cropAspectUniform;
    public final int aaEnabledUniform;
    public final int aaRampUvUniform;

    /**
     * Runs every lookup immediately, so it must be built while the program's GL context is current
     * unless every name is already cached by the ShaderProgram. A name the linked program lacks
     * resolves to -1, and GL ignores writes to that location.
     */
    public CropFrameLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.texUniform = program.getUniformLocation("uTex");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.alphaUniform = program.getUniformLocation("uAlpha");
        this.tintUniform = program.getUniformLocation("uTint");
        this.cornerRadiusUniform = program.getUniformLocation("uCornerRadius");
        this.cornerSizeUniform = program.getUniformLocation("uCornerSize");
        this.borderSizeUniform = program.getUniformLocation("uBorderSize");
        this.borderColorUniform = program.getUniformLocation("uBorderColor");
        this.cropEnabledUniform = program.getUniformLocation("uCropEnabled");
        this.cropRectUniform = program.getUniformLocation("uCropRect");
        this.cropRotationUniform = program.getUniformLocation("uCropRotation");
        this.cropAspectUniform = program.getUniformLocation("uCropAspect");
        this.aaEnabledUniform = program.getUniformLocation("uAAEnabled");
        this.aaRampUvUniform = program.getUniformLocation("uAARampUV");
    }
}
