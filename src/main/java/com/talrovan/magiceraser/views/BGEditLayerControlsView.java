/*
 * Shows the selected material's 1-based position among the current board's materials, such as "2 /
 * 3" for the second of three, and blank text when there is no editor, canvas or board.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;

import editor.EditSession;

/** The layer line of the text tool: tells which layer of how many is being edited. */
public class BGEditLayerControlsView extends TextView {
    private EditSession editor;

    public BGEditLayerControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditor(EditSession editor) {
        this.editor = editor;
        refresh();
    }

    public void refresh() {
        if (editor == null || editor.getCanvas() == null || editor.getCanvas().getCurrentDrawBoard() == null) {
            setText("");
            return;
        }
        java.util.List<MaterialBase> layers = editor.getCanvas().getCurrentDrawBoard().getMaterials();
        // A selection that is not on the board gives indexOf -1, so the line reads "0 / n".
        setText((layers.indexOf(editor.getSelectedMaterial()) + 1) + " / " + layers.size());
    }
}
