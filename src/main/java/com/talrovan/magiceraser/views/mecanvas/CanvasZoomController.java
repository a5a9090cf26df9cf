package com.talrovan.magiceraser.views.mecanvas;

/** State of a pinch-zoom of the whole canvas: the zoom, the zoom when the pinch began and the scale gathered since. */
final class CanvasZoomController {
    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 8f;

    private float zoom = 1f;
    private float startZoom = 1f;
    private float accumulatedScale = 1f;
    private boolean zooming;

    boolean isZooming() {
        return zooming;
    }

    float getZoom() {
        return zoom;
    }

    float getStartZoom() {
        return startZoom;
    }

    void begin() {
        zooming = true;
        startZoom = zoom;
        // Each pinch gathers its scale from 1, measured against the zoom it began at.
        accumulatedScale = 1f;
    }

    void setZoom(float value) {
        // Clamped to 1x through 8x, so the board never shrinks below its fitted size.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    void end() {
        zooming = false;
    }

    void accumulateScale(float scale) {
        accumulatedScale *= scale;
    }

    float getAccumulatedScale() {
        return accumulatedScale;
    }

    void setAccumulatedScale(float value) {
        accumulatedScale = value;
    }

    void reset() {
        // The zoom is left as it is; only the gesture state is cleared.
        zooming = false;
        accumulatedScale = 1f;
    }
}
