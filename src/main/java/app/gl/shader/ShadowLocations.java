/*
 * Resolves once the program id and the attribute and uniform locations of a shadow shader program,
 * which takes a colour, an opacity, an alpha and a gradient value. Any name the program lacks
 * resolves to -1, which GL ignores on upload.
 */
package app.gl.shader;

public final class ShadowLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;

    public final int mvpUniform;
    public final int texUniform;
    public final int shadowColorUniform;
    public final int shadowOpacityUniform;
    public final int alphaUniform;
    public final int gradientUniform;

    /**
     * Needs a current GL context for names the ShaderProgram has not already cached.
     */
    public ShadowLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.texUniform = program.getUniformLocation("uTex");
        this.shadowColorUniform = program.getUniformLocation("uShadowColor");
        this.shadowOpacityUniform = program.getUniformLocation("uShadowOpacity");
        this.alphaUniform = program.getUniformLocation("uAlpha");
        this.gradientUniform = program.getUniformLocation("uGradient");
    }
}
