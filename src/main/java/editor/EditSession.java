/*
 * Contract that editor panels call back into. Through it they read the current and selected
 * materials and the canvas, push text and text-parameter changes, add or remove text materials,
 * run panel show and hide animations, and trigger undo, deselection and redraws.
 */
package editor;

import android.view.View;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

/** What the editor's panels ask of the layer editor that hosts them. */
public interface EditSession {
    MaterialBase getMaterial();

    MaterialBase getSelectedMaterial();

    MECanvas getCanvas();

    void beginEdit();

    void updateTextParams(TextMaterial material, TextParams params);

    void updateText(TextMaterial material, String text);

    void invalidateCanvas();

    void onParamsChanged();

    void animatePanelIn(View panel);

    void animatePanelOut(View panel, Runnable onHidden);

    void onPanelClosed();

    void undo();

    void deselect();

    TextMaterial addTextMaterial(String text, int gravity);

    void removeMaterial(TextMaterial material);

    void onTextInputConfirmed();
}
