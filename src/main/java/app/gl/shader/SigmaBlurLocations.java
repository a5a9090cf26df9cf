/*
 * Resolves once the program id, the aPos and aUV attributes, and the direction, texel size and
 * sigma uniforms of a separable blur program. It uses the same names as GaussianBlurLocations.
 */
package app.gl.shader;

public final class SigmaBlurLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;
    public final int mvpUniform;
    public final int texUniform;
    public final int directionUniform;
    public final int texelSizeUniform;
    public final int sigmaUvUniform;

    /**
     * Missing names resolve to -1. Lookups require the program's GL context unless already cached.
     */
    public SigmaBlurLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.texUniform = program.getUniformLocation("uTex");
        this.directionUniform = program.getUniformLocation("uDirection");
        this.texelSizeUniform = program.getUniformLocation("uTexelSize");
        this.sigmaUvUniform = program.getUniformLocation("uSigmaUv");
    }
}
