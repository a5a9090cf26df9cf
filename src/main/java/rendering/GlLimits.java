package rendering;

import android.opengl.GLES20;

/** Limits of the GL implementation, read once from the current context. */
public final class GlLimits {
    private static final int FALLBACK_MAX_TEXTURE_SIZE = 4096;
    private static int maxTextureSize;

    private GlLimits() {
    }

    /** GL_MAX_TEXTURE_SIZE of the current context; 4096 while no context has answered. */
    public static synchronized int getMaxTextureSize() {
        // Only a positive answer is cached. Without a current context the array keeps its initial
        // 0, so the query runs again on the next call.
        if (maxTextureSize <= 0) {
            int[] value = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
            if (value[0] > 0) {
                maxTextureSize = value[0];
            }
        }
        return maxTextureSize > 0 ? maxTextureSize : FALLBACK_MAX_TEXTURE_SIZE;
    }
}
