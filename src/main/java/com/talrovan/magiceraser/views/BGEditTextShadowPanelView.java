/*
 * Hosts a colour palette fragment for the selected text's shadow. refreshFromEditor loads the
 * current colour into the palette, and a colour picked there is written back to the text's shadow
 * params through the edit session. setEditor must come before either call, because both read the
 * session without a null check.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;

import app.generate.ShadowColorFragment;
import editor.EditSession;
import listeners.ShadowColorListener;

/** The text tool's Shadow sub-panel: its header and the shadow colour palette (app.generate.ShadowColorFragment). */
public class BGEditTextShadowPanelView extends FrameLayout implements ShadowColorListener {
    private EditSession editor;
    private ShadowColorFragment palette;

    public BGEditTextShadowPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_panel_text_shadow, this, true);
    }

    public void setEditor(EditSession editor) {
        this.editor = editor;
    }

    /** Shows the palette with the selected text's shadow colour. */
    public void refreshFromEditor() {
        if (!(editor.getSelectedMaterial() instanceof TextMaterial)) return;
        int color = ((TextMaterial) editor.getSelectedMaterial()).getShadowParams().color;
        // The palette is created and attached once. commitNow adds it immediately and needs the
        // view's context to be a FragmentActivity; later refreshes only pass it the colour.
        if (palette == null) {
            palette = ShadowColorFragment.newInstance(color, true, true);
            palette.setListener(this);
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shadow_color_container, palette).commitNow();
        } else {
            palette.setCurrentColor(color);
        }
    }

    public void onPanelHidden() {
    }

    /** The chosen colour becomes the selected text's shadow colour (one undo step). */
    @Override
    public void onShadowColorSelected(int color) {
        // Picks made while something other than text is selected are ignored.
        if (!(editor.getSelectedMaterial() instanceof TextMaterial)) return;
        editor.beginEdit();
        ((TextMaterial) editor.getSelectedMaterial()).getShadowParams().color = color;
        editor.onParamsChanged();
    }
}
