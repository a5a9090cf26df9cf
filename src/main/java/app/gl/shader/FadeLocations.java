/*
 * Holds the program id and the attribute and uniform locations of a fade shader program, resolved
 * once when the object is built. Any name the program does not use resolves to -1, so GL ignores
 * uploads to it.
 */
package app.gl.shader;

public final class FadeLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;
    public final int mvpUniform;
    public final int texUniform;
    public final int yMaxUniform;
    public final int opacityUniform;
    public final int alphaUniform;
    public final int premulUniform;

    /**
     * Must run with the program's GL context current, except for names the ShaderProgram has
     * already cached.
     */
    public FadeLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.mvpUniform = program.getUniformLocation("uMVP");
        this.texUniform = program.getUniformLocation("uTex");
        this.yMaxUniform = program.getUniformLocation("uYMax");
        this.opacityUniform = program.getUniformLocation("uOpacity");
        this.alphaUniform = program.getUniformLocation("uAlpha");
        this.premulUniform = program.getUniformLocation("uPremul");
    }
}
