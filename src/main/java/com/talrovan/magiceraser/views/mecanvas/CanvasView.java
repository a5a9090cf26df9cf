package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The GL surface under the MECanvas layers; it draws the board through RenderCore on demand. */
class CanvasView extends GLSurfaceView {

    CanvasView(Context context, Renderer renderer) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Frames are drawn only when requestRender is called, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
