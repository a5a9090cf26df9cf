/*
 * attach builds one helper per header and sends every touch on the header to onHeaderTouch, which
 * moves the panel only through translationY and leaves its layout position alone. The drag range
 * is recomputed on each event from the current sizes. release detaches the listener and puts the
 * panel back fully open.
 */
package com.talrovan.magiceraser.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrovan.magiceraser.views.BGEditPanelHeaderView;

/**
 * Lets the user drag a bottom panel down by its header inside the container that holds it (the host), until
 * only the header shows; on release the panel snaps open or collapsed, whichever is nearer.
 */
public final class PanelHelper {
    private final BGEditPanelHeaderView header;
    private final View panel;
    private final ViewGroup host;
    private float downY;
    private float downTranslation;

    private PanelHelper(BGEditPanelHeaderView header, View panel, ViewGroup host) {
        this.header = header;
        this.panel = panel;
        this.host = host;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static PanelHelper attach(BGEditPanelHeaderView header, View panel, ViewGroup host) {
        PanelHelper helper = new PanelHelper(header, panel, host);
        header.setOnTouchListener((v, event) -> helper.onHeaderTouch(event));
        return helper;
    }

    public void release() {
        header.setOnTouchListener(null);
        panel.setTranslationY(0f);
    }

    private boolean onHeaderTouch(MotionEvent event) {
        // Drag range is the panel's height less the header's, capped by the room below the panel's
        // top, and never negative. For example, panel 600, header 80, host 1000 and top 500 give
        // min(520, 500) = 500.
        float max = Math.max(0f, Math.min(panel.getHeight() - header.getHeight(), host.getHeight() - panel.getTop()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y is used because the header moves with the panel, so a header-local
                // Y would shift under the finger.
                downY = event.getRawY();
                downTranslation = panel.getTranslationY();
                // Consuming the down event keeps the move and up events coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                panel.setTranslationY(Math.max(0f, Math.min(max, downTranslation + event.getRawY() - downY)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearer end: with max 500, a translation of 260 animates to 500 and
                // 250 animates to 0.
                panel.animate().translationY(panel.getTranslationY() > max / 2f ? max : 0f).start();
                return true;
            default:
                return false;
        }
    }
}
