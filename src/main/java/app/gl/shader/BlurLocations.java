/*
 * Holds the program id plus the aPos and aUV attribute locations and five uniform locations of a
 * blur shader program, all looked up once at construction so that draw calls skip name lookups.
 */
package app.gl.shader;

public final class BlurLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;
    public final int mvpUniform;
    public final int texUniform;
    public final int texelSizeUniform;
    public final int blurPxUniform;
    public final int qualityUniform;

    /**
     * A lookup needs a current GL context unless the ShaderProgram has already cached that name; a
     * missing or unused name resolves to -1.
     */
    public BlurLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.texUniform = program.getUniformLocation("uTex");
        this.texelSizeUniform = program.getUniformLocation("uTexelSize");
        this.blurPxUniform = program.getUniformLocation("uBlurPx");
        this.qualityUniform = program.getUniformLocation("uQuality");
    }
}
