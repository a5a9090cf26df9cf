package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.talrovan.magiceraser.R;

import editor.EditSession;

/** A text tool sub-panel the text bar opens; its controls are not in this code base, only its header. */
public class BGEditImageBlendPanelView extends FrameLayout {
    private EditSession editor;

    public BGEditImageBlendPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shares view_bg_edit_sub_panel with other sub-panels, so edits to that layout affect all
        // of them.
        LayoutInflater.from(context).inflate(R.layout.view_bg_edit_sub_panel, this, true);
    }

    public void setEditor(EditSession editor) {
        this.editor = editor;
    }

    /**
     * Does nothing here, so calling it before setEditor cannot fail.
     */
    public void refreshFromEditor() {
    }
}
