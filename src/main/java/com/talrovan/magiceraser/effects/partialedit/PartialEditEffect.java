/*
 * Draws the photo with up to eight control-point adjustments in one fragment-shader pass, sent to
 * the screen or to an offscreen framebuffer. drawPipeline builds the program on first use, clears
 * the target and gets a texture from applyMaterial. It then calls setUniforms, which copies point
 * positions and intensities from the shared ControlPointSource while locked on it, and draws one
 * quad. The highlight setters, which may run on other threads, write volatile fields that the next
 * draw reads. Each point's effect falls off as a Gaussian around its position, and the selected
 * point can be tinted red to show its reach.
 */
package com.talrovan.magiceraser.effects.partialedit;

import android.content.Context;
import android.opengl.GLES20;

import app.editor.render.PhotoRenderer;

import java.nio.FloatBuffer;
import java.util.List;

import pointedit.ControlPointSource;

/**
 * Renderer of the control-point editor: each point adjusts the photo around it (brightness, contrast,
 * saturation, vibrance, highlights, shadows, temperature, tint), fading out over its scope. While a
 * parameter is highlighted, the selected point's area is tinted so its reach can be seen.
 */
public class PartialEditEffect extends PhotoRenderer {
    /**
     * Currently 8. The shader hard-codes 8 slots per point (uAdjust[i * 8]), so this must stay
     * equal to 8 for the Java layout and the shader to agree.
     */
    private static final int PARAMS = ControlPoint.Param.values().length;
    private static final String VERTEX = "attribute vec2 aPos; attribute vec2 aUV; varying vec2 vUV;"
            + " void main() { vUV = aUV; gl_Position = vec4(aPos, 0.0, 1.0); }";
    /**
     * Weight w = exp(-|d|²/r²) with r = max(scope, 0.02)/2. For example, with scope 0.5 (r =
     * 0.25), a pixel 0.25 away in a square image gets w ≈ 0.37. Brightness adds up to 0.4 at full
     * intensity, contrast scales around 0.5, saturation mixes toward luma, and vibrance does the
     * same scaled by (1 - sat). Highlights and shadows are limited by luma smoothsteps,
     * temperature shifts red against blue, and tint shifts red and blue against green. Clamping
     * happens only once, after all points.
     */
    private static final String FRAGMENT = "precision mediump float;\n"
            + "varying vec2 vUV; uniform sampler2D uTex; uniform int uCount; uniform float uAspect;\n"
            + "uniform vec3 uPoint[8]; uniform float uAdjust[64]; uniform int uSelected; uniform float uHighlight;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTex, vUV); vec3 rgb = c.rgb; float mark = 0.0;\n"
            + "  for (int i = 0; i < 8; i++) {\n"
            + "    if (i >= uCount) break;\n"
            + "    vec2 d = (vUV - uPoint[i].xy) * vec2(uAspect, 1.0); float r = max(uPoint[i].z, 0.02) * 0.5;\n"
            + "    float w = exp(-dot(d, d) / (r * r)); if (i == uSelected) mark = w;\n"
            + "    float l = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    rgb += w * uAdjust[i * 8] * 0.4;\n"
            + "    rgb = mix(rgb, (rgb - 0.5) * (1.0 + uAdjust[i * 8 + 1]) + 0.5, w);\n"
            + "    l = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    rgb = mix(rgb, mix(vec3(l), rgb, 1.0 + uAdjust[i * 8 + 2]), w);\n"
            + "    float sat = max(max(rgb.r, rgb.g), rgb.b) - min(min(rgb.r, rgb.g), rgb.b);\n"
            + "    rgb = mix(rgb, mix(vec3(l), rgb, 1.0 + uAdjust[i * 8 + 3] * (1.0 - sat)), w);\n"
            + "    rgb += w * uAdjust[i * 8 + 4] * 0.3 * smoothstep(0.5, 1.0, l);\n"
            + "    rgb += w * uAdjust[i * 8 + 5] * 0.3 * (1.0 - smoothstep(0.0, 0.5, l));\n"
            + "    rgb += w * uAdjust[i * 8 + 6] * 0.1 * vec3(1.0, 0.0, -1.0);\n"
            + "    rgb += w * uAdjust[i * 8 + 7] * 0.1 * vec3(1.0, -1.0, 1.0);\n"
            + "  }\n"
            + "  rgb = mix(clamp(rgb, 0.0, 1.0), vec3(1.0, 0.2, 0.2), mark * uHighlight * 0.5);\n"
            + "  gl_FragColor = vec4(rgb, c.a);\n"
            + "}\n";

    private final ControlPointSource points;
    /**
     * Only its sign is read when drawing. A non-negative index lets highlightAmount through, and
     * the shader never sees the index itself.
     */
    private volatile int highlightedParam = -1;
    private volatile float highlightAmount;
    private int program;

    public PartialEditEffect(Context context, ControlPointSource points) {
        super(context);
        this.points = points;
    }

    /** The parameter whose reach is shown (-1: none). */
    public void setHighlightedParam(int index) {
        highlightedParam = index;
        // A negative index also zeroes the amount. A non-negative one keeps whatever amount was
        // set before.
        if (index < 0) highlightAmount = 0f;
        notifyChanged();
    }

    public void highlightParam(int index, float amount) {
        highlightedParam = index;
        highlightAmount = amount;
        notifyChanged();
    }

    public int paramIndex(ControlPoint.Param param) {
        // Returns the same ordinal that setUniforms uses for the uAdjust slot.
        return param.ordinal();
    }

    @Override
    protected void drawPipeline(int targetFbo, int width, int height, boolean previewQuality) {
        // Built lazily on the first draw, when a GL context is current on the rendering thread.
        if (program == 0) program = PhotoRenderer.buildProgram(VERTEX, FRAGMENT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo);
        GLES20.glViewport(0, 0, width, height);
        // The screen (framebuffer 0) is cleared to the inherited clear colour, fully opaque.
        // Offscreen targets are cleared to transparent black.
        GLES20.glClearColor(targetFbo == 0 ? clearRed : 0f, targetFbo == 0 ? clearGreen : 0f,
                targetFbo == 0 ? clearBlue : 0f, targetFbo == 0 ? 1f : 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no material or no preview texture, the target is left showing only the clear
        // colour.
        if (getCurrentMaterial() == null || getPreviewTexture() == 0) return;
        int texture = applyMaterial(getCurrentMaterial(), getPreviewTexture());
        GLES20.glUseProgram(program);
        // The point count drops to zero only when isPreviewing() is true and the target is the
        // screen. The second argument, which gates the highlight, comes from previewQuality.
        setUniforms(isPreviewing() && targetFbo == 0, previewQuality);
        // Each vertex is four floats, position then UV, so the stride is 16 bytes and the UV
        // pointer starts at float 2.
        FloatBuffer vertices = targetFbo == 0 ? getViewportVertices() : getFullScreenVertices();
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int uv = GLES20.glGetAttribLocation(program, "aUV");
        vertices.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, vertices);
        vertices.position(2);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Holding "compare" shows the photo without the points; the highlight is shown only on screen. */
    private void setUniforms(boolean original, boolean onScreen) {
        // Fixed at 8 entries because the shader arrays are fixed. Unused slots stay zero, and the
        // shader stops at uCount before reaching them.
        float[] pointData = new float[8 * 3];
        float[] adjust = new float[8 * PARAMS];
        int count;
        int selected;
        // The list and selection are read together under the source's monitor. GL calls happen
        // after the lock is released, so the lock is held only while copying.
        synchronized (points) {
            List<ControlPoint> list = points.points;
            // Points after the eighth are ignored, and compare mode sends none. For example, ten
            // points and no compare give a count of 8.
            count = original ? 0 : Math.min(8, list.size());
            // indexOf returns -1 when nothing is selected or the selection is not in the list. In
            // that case no loop index matches uSelected and no area is tinted.
            selected = list.indexOf(points.selected);
            for (int i = 0; i < count; i++) {
                ControlPoint p = list.get(i);
                pointData[i * 3] = p.posX;
                pointData[i * 3 + 1] = p.posY;
                pointData[i * 3 + 2] = p.scope;
                for (ControlPoint.Param param : ControlPoint.Param.values()) {
                    adjust[i * PARAMS + param.ordinal()] = p.intensityFor(param);
                }
            }
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCount"), count);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAspect"), imageAspect());
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "uPoint"), 8, pointData, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "uAdjust"), 8 * PARAMS, adjust, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSelected"), selected);
        // At full amount the centre of the selected point is blended 50% toward (1, 0.2, 0.2),
        // because the shader multiplies by 0.5.
        float highlight = onScreen && highlightedParam >= 0 ? highlightAmount : 0f;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHighlight"), highlight);
    }

    private float imageAspect() {
        android.graphics.Bitmap bitmap = getCurrentMaterial() != null ? getCurrentMaterial().getBitmap() : null;
        // The height is clamped to at least 1 so a zero-height bitmap cannot divide by zero. With
        // no bitmap the aspect is 1. For example, a 2000x1000 photo gives 2, which stretches
        // horizontal distances so the falloff stays round in pixels.
        return bitmap != null ? bitmap.getWidth() / (float) Math.max(1, bitmap.getHeight()) : 1f;
    }
}
