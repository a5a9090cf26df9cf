package com.talrovan.magiceraser.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import n2.GlRenderer;

/**
 * Stand-in for the GL renderer that draws template previews with the cut-out on the background home screen's
 * hidden GL surface (the real one is not in the sources). It renders nothing, so the template rows show the
 * templates' own thumbnails.
 */
public class MaskRenderer {

    public MaskRenderer(Activity activity, GLSurfaceView surface, GlRenderer renderer) {
    }

    public void release() {
    }
}
