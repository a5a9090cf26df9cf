/*
 * Blurs a layer texture on the GL thread using only static helpers and a shared full-screen quad;
 * the caller owns a Targets pair of framebuffers. render derives a blur strength and sizes the
 * targets, at half resolution unless fullResolution is set. It runs a horizontal gaussian pass
 * from the source into A, then a vertical pass from A into B. Finally it rebinds the default
 * framebuffer, the surface viewport and the main program, and returns B's texture.
 */
package render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.shader.GaussianBlurLocations;
import app.gl.shader.ShaderProgram;

import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.utils.graphics.EditRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Blurs a layer's texture offscreen (two gaussian passes through a pair of framebuffers) so the main program can
 * draw the blurred result; used for colour layers, whose blur the main program's own sampling cannot spread.
 */
public final class OffscreenTextureRenderer {
    /**
     * Each vertex holds clip-space x and y, then texture u and v. The four vertices are in
     * triangle-strip order at 16 bytes each, which matches the stride used in blurPass.
     */
    private static final float[] QUAD = {-1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f, -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f};
    private static final float[] IDENTITY = new float[16];
    /**
     * A direct buffer in native byte order, as glVertexAttribPointer needs for client-side vertex
     * arrays.
     */
    private static final FloatBuffer QUAD_BUFFER = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    static {
        QUAD_BUFFER.put(QUAD).position(0);
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private OffscreenTextureRenderer() {
    }

    /** Two framebuffers with their colour textures, kept by the renderer and reused while the size stays. */
    public static final class Targets {
        /**
         * fboA of zero means nothing is allocated, and both ensure and release test it.
         */
        int fboA, texA, fboB, texB, width, height;

        /**
         * Returns true at once when the targets already exist at w x h; otherwise it frees them
         * and creates both framebuffers with their textures again.
         */
        boolean ensure(int w, int h) {
            if (fboA != 0 && width == w && height == h) return true;
            release();
            int[] fbos = new int[2];
            int[] texs = new int[2];
            GLES20.glGenFramebuffers(2, fbos, 0);
            GLES20.glGenTextures(2, texs, 0);
            for (int i = 0; i < 2; i++) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texs[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Null data allocates storage without uploading pixels; the RGBA format keeps the
                // alpha channel.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texs[i], 0);
            }
            boolean complete = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
            fboA = fbos[0];
            fboB = fbos[1];
            texA = texs[0];
            texB = texs[1];
            width = w;
            height = h;
            // The names and size are stored before this check, so release can delete them; release
            // then leaves fboA at 0 and ensure returns false.
            if (!complete) release();
            return complete;
        }

        public void release() {
            // A second release does nothing. Zeroing width and height forces the next ensure to
            // allocate again.
            if (fboA == 0) return;
            GLES20.glDeleteFramebuffers(2, new int[]{fboA, fboB}, 0);
            GLES20.glDeleteTextures(2, new int[]{texA, texB}, 0);
            fboA = fboB = texA = texB = width = height = 0;
        }
    }

    /**
     * The blurred copy of {@code tex} (a w x h layer), or 0 when the layer has no blur. Leaves the screen
     * framebuffer, a {@code surfaceSize} viewport and {@code mainProgram} current, as the caller had them.
     * A flat layer needs only the blur passes: {@code compositeProgram} and {@code colorProgram} stay unused.
     */
    public static int render(Targets targets, GaussianBlurLocations blurProgram, ShaderProgram compositeProgram,
                             ShaderProgram colorProgram, EditRenderer.MainProgram mainProgram, VisibleParams params,
                             int tex, int w, int h, int[] surfaceSize, boolean fullResolution) {
        // The larger of the two blur values sets the strength. When that is zero or less, or the
        // blur program is missing or has id 0, nothing is touched and 0 is returned.
        float strength = Math.max(params.blurRadius, params.blurAmount);
        if (strength <= 0f || blurProgram == null || blurProgram.programId == 0) {
            return 0;
        }
        // The layer is clamped to the surface, halved unless fullResolution is set, and kept at
        // least 1: a 3000x2000 layer on a 1080x1920 surface gives 540x960 targets.
        int scale = fullResolution ? 1 : 2;
        int tw = Math.max(1, Math.min(w, surfaceSize[0]) / scale);
        int th = Math.max(1, Math.min(h, surfaceSize[1]) / scale);
        if (!targets.ensure(tw, th)) {
            // On failure the default framebuffer and the main program are made current again; no
            // pass has changed the viewport.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glUseProgram(mainProgram.programId);
            return 0;
        }
        // Strength is capped at 100 and mapped to a sigma in UV units of at most 0.05; strength 40
        // gives 0.02.
        float sigmaUv = Math.min(strength, 100f) / 100f * 0.05f;
        // This is a separable blur, so the order matters: the vertical pass reads texA, which the
        // horizontal pass has just written.
        blurPass(blurProgram, tex, targets.fboA, tw, th, 1f, 0f, sigmaUv);
        blurPass(blurProgram, targets.texA, targets.fboB, tw, th, 0f, 1f, sigmaUv);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceSize[0], surfaceSize[1]);
        GLES20.glUseProgram(mainProgram.programId);
        // texB belongs to targets, so the next render overwrites it, and release or a size change
        // deletes it.
        return targets.texB;
    }

    private static void blurPass(GaussianBlurLocations p, int srcTex, int dstFbo, int w, int h, float dx, float dy, float sigmaUv) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dstFbo);
        // The viewport matches the target size during a pass, and render restores the surface
        // viewport afterwards.
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(p.programId);
        GLES20.glUniformMatrix4fv(p.mvpUniform, 1, false, IDENTITY, 0);
        GLES20.glUniform1f(p.sigmaUvUniform, sigmaUv);
        GLES20.glUniform2f(p.directionUniform, dx, dy);
        GLES20.glUniform2f(p.texelSizeUniform, 1f / w, 1f / h);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        GLES20.glUniform1i(p.texUniform, 0);
        // Position 0 feeds x and y and position 2 feeds u and v, both with a 16-byte stride over
        // the same buffer.
        QUAD_BUFFER.position(0);
        GLES20.glVertexAttribPointer(p.posAttrib, 2, GLES20.GL_FLOAT, false, 16, QUAD_BUFFER);
        GLES20.glEnableVertexAttribArray(p.posAttrib);
        QUAD_BUFFER.position(2);
        GLES20.glVertexAttribPointer(p.uvAttrib, 2, GLES20.GL_FLOAT, false, 16, QUAD_BUFFER);
        GLES20.glEnableVertexAttribArray(p.uvAttrib);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled again so the next program drawn does not inherit them enabled.
        GLES20.glDisableVertexAttribArray(p.posAttrib);
        GLES20.glDisableVertexAttribArray(p.uvAttrib);
    }
}
