package com.talrovan.magiceraser.views;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

/** The editor that hosts an image panel (BGEditImageReshapePanelView): its canvas, selection and panel. */
public interface ImageEditor {
    /**
     * The canvas whose board, selection and gestures the hosted panel works on.
     */
    MECanvas getCanvas();

    MaterialBase getSelectedMaterial();

    void onPanelStateChanged();

    void closeActivePanel();
}
