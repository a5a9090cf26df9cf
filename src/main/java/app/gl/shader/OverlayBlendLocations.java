package app.gl.shader;

/**
 * Cached uniform/attribute locations for the overlay-blend shader, which mixes a
 * base texture with an overlay texture at a given intensity.
 */
public final class OverlayBlendLocations {

    public final int programId;
    public final int positionAttrib;
    public final int texCoordAttrib;
    public final int baseTexUniform;
    public final int overlayTexUniform;
    public final int intensityUniform;

    /**
     * Unlike the other holders, the attributes are aPosition and aTexCoord. Vertex setup written
     * for aPos/aUV will not match this shader.
     */
    public OverlayBlendLocations(ShaderProgram program) {
        this.programId = program.getProgramId();
        this.positionAttrib = program.getAttribLocation("aPosition");
        this.texCoordAttrib = program.getAttribLocation("aTexCoord");
        this.baseTexUniform = program.getUniformLocation("uBaseTex");
        // Both samplers start on unit 0, so the overlay sampler needs its own unit assigned before
        // use.
        this.overlayTexUniform = program.getUniformLocation("uOverlayTex");
        this.intensityUniform = program.getUniformLocation("uIntensity");
    }
}
