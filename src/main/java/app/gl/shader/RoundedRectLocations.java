/*
 * Holds the program id, two attribute locations and five uniform locations for a shader that draws
 * a texture in a rounded rectangle sized by a viewport, with a background colour and an
 * outside-discard switch.
 */
package app.gl.shader;

public final class RoundedRectLocations {

    public final int programId;
    public final int posAttrib;
    public final int uvAttrib;

    public final int texUniform;
    public final int discardOutsideUniform;
    public final int viewportSizeUniform;
    public final int cornerRadiusUniform;

    public final int bgColorUniform;

    /**
     * All lookups happen here, once. Any name the program does not use becomes -1.
     */
    public RoundedRectLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.posAttrib = program.getAttribLocation("aPos");
        this.uvAttrib = program.getAttribLocation("aUV");
        this.texUniform = program.getUniformLocation("uTex");
        this.discardOutsideUniform = program.getUniformLocation("uDiscardOutside");
        this.viewportSizeUniform = program.getUniformLocation("uViewportSize");
        this.cornerRadiusUniform = program.getUniformLocation("uCornerRadius");
        this.bgColorUniform = program.getUniformLocation("uBgColor");
    }
}
