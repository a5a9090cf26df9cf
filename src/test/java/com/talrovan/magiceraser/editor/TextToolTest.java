package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.utils.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The layer editor's text tool: add a text from the keyboard, then format it and give it a reflection. */
@RunWith(RobolectricTestRunner.class)
public class TextToolTest {

    private BGEditActivityNew blankEditor() {
        Intent intent = new Intent(AppContext.get(), BGEditActivityNew.class).putExtra("start_blank_canvas", true);
        return Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().get();
    }

    private static TextMaterial typeText(BGEditActivityNew act, String text) {
        act.findViewById(R.id.btn_add_text).performClick();
        ((EditText) act.findViewById(R.id.edInputText)).setText(text);
        act.findViewById(R.id.btnBgTextInputConfirm).performClick();
        ShadowLooper.idleMainLooper();
        return (TextMaterial) act.getSelectedMaterial();
    }

    @Test
    public void typedTextBecomesATextLayerAndOpensTheTextBar() {
        BGEditActivityNew act = blankEditor();
        DrawBoard board = act.getCanvas().getCurrentDrawBoard();

        TextMaterial text = typeText(act, "Hello");

        assertEquals("Hello", text.getTextParams().text);
        assertTrue(board.getMaterials().contains(text));
        assertEquals(View.VISIBLE, act.findViewById(R.id.text_panel).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.text_input_panel).getVisibility());
    }

    @Test
    public void emptyInputRemovesTheNewText() {
        BGEditActivityNew act = blankEditor();
        DrawBoard board = act.getCanvas().getCurrentDrawBoard();
        int layers = board.getMaterials().size();

        typeText(act, "");

        assertEquals(layers, board.getMaterials().size());
    }

    @Test
    public void formatPanelKeepsBoldWhenUnderlineIsAdded() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");

        act.findViewById(R.id.btnFormat).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.formatPanel).getVisibility());
        act.findViewById(R.id.boldLayout).performClick();
        act.findViewById(R.id.underlineLayout).performClick();

        assertEquals("bold", text.getTextParams().fontStyle);
        assertTrue(text.getTextParams().underline);
        assertEquals(View.VISIBLE, act.findViewById(R.id.iconFormat).getVisibility());
    }

    @Test
    public void reflectionToggleTurnsItOnWithDefaults() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");

        act.findViewById(R.id.btnReflection).performClick();
        View panel = act.findViewById(R.id.reflectionPanel);
        ((CompoundButton) panel.findViewById(R.id.sw_header_toggle)).setChecked(true);

        assertTrue(text.getReflectionParams().enabled);
        assertEquals(100f, text.getReflectionParams().gradient, 0f);
        assertEquals(50f, text.getReflectionParams().opacity, 0f);
        assertEquals(View.VISIBLE, act.findViewById(R.id.iconReflection).getVisibility());
    }
}
