/*
 * Runs the text-entry panel for editing a text overlay on the canvas. A caller first supplies an
 * EditSession and the sibling panels; then startNewText or startEditingMaterial saves the current
 * draw board, shows this panel in place of the others, and focuses the field with the soft
 * keyboard. A TextWatcher sends each user change to the session's updateText for the material
 * being edited. Confirming, committing or a selection change goes through commitAndHide: it
 * removes the material if the text is empty, otherwise restores the saved draw board, then
 * resetEditState hides the keyboard, shows the main panel again and clears all edit state.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import editor.EditSession;

/**
 * Keyboard input panel for editing text overlays.
 */
public class BGEditTextInputPanelView extends ConstraintLayout {

    private FrameLayout container;
    private EditText inputField;
    private ImageView clearButton;
    private View confirmButton;

    /**
     * Session that owns the canvas and materials; while it is null, startNewText and
     * startEditingMaterial do nothing and the watcher pushes no text.
     */
    private EditSession editController;
    private BGEditTextPanelView stylePanel;
    private View optionsView;
    private View keyboardPanel;
    private View mainPanel;

    /**
     * Material that receives typed text; set only while an edit is running and cleared by
     * resetEditState.
     */
    private TextMaterial editingMaterial;
    /**
     * Draw board that was current when the edit began; on a non-empty commit, applyDrawBoard
     * switches the canvas back to it.
     */
    private DrawBoard savedDrawBoard;
    /**
     * Exactly one of editingExisting and creatingNew is true during an edit, and both are false
     * otherwise; hasPendingEdit also requires this view to be visible.
     */
    private boolean editingExisting = false;
    private boolean creatingNew = false;
    /**
     * Ensures the TextWatcher is added only once, even when setEditController is called
     * repeatedly.
     */
    private boolean listenerAttached = false;
    private boolean ignoreSelectionChange = false;
    /**
     * Set while the field's text is changed in code, so that change updates the clear button but
     * is not sent back to the material.
     */
    private boolean suppressTextWatcher = false;

    /**
     * Constructor with attributes, used when this view is inflated from XML; it inflates its own
     * layout into itself.
     */
    public BGEditTextInputPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_bg_edit_text_input_panel, this, true);
        bindViews();
        setupInsetsListener();
    }

    private void bindViews() {
        container = findViewById(R.id.container);
        clearButton = findViewById(R.id.btnBgTextInputClear);
        confirmButton = findViewById(R.id.btnBgTextInputConfirm);
        inputField = findViewById(R.id.edInputText);

    }

    /**
     * Passing null removes the click and editor-action listeners; the text watcher stays attached,
     * but it checks editController on each change.
     */
    public void setEditController(EditSession controller) {
        editController = controller;
        if (clearButton != null) {
            clearButton.setOnClickListener(controller == null ? null : this::onClearClick);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(controller == null ? null : this::onConfirmClick);
        }
        if (inputField != null) {
            inputField.setOnEditorActionListener(controller == null ? null
                    : BGEditTextInputPanelView::onEditorAction);
        }

        attachTextWatcher();
    }

    private void onClearClick(View v) {
        clearInputText();
    }

    private void onConfirmClick(View v) {
        confirmEdit();
    }

    /**
     * Returning false means the listener has not consumed the action, so the field's default
     * handling for the action still runs.
     */
    private static boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    public void confirmEdit() {
        commitAndHide(true);
    }

    /**
     * Returns false when no edit is running, or when a different material is chosen but the panel
     * is hidden. When the panel is visible and a different material is chosen, the edit is
     * committed without calling onTextInputConfirmed, and the canvas selection is cleared.
     * Choosing the same material, or having no editing material, returns true.
     */
    public boolean prepareForMaterialChange(MaterialBase material) {
        if (!creatingNew && !editingExisting) {
            return false;
        }
        if (ignoreSelectionChange) {
            return true;
        }
        if (editingMaterial != null && material != editingMaterial) {
            if (!hasPendingEdit()) {
                return false;
            }
            commitAndHide(false);
            if (material == null) {
                return false;
            }
            if (editController == null || editController.getCanvas() == null) {
                return false;
            }
            ignoreSelectionChange = true;
            editController.getCanvas().setSelectedMaterial(null);
            ignoreSelectionChange = false;
            return true;
        }
        return true;
    }

    public void commitEdit() {
        commitAndHide(false);
    }

    public boolean isEditingExisting() {
        return editingExisting;
    }

    public boolean hasPendingEdit() {
        return getVisibility() == View.VISIBLE && (editingExisting || creatingNew);
    }

    public String getInputText() {
        return inputField == null ? null : inputField.getText().toString();
    }

    /**
     * A null text starts as an empty string; the new material is added only after the panel is
     * shown, and its text is then put in the field fully selected, so typing replaces it.
     */
    public void startNewText(String text) {
        if (editController == null) {
            return;
        }
        if (stylePanel != null) {
            stylePanel.refreshFontPanel();
            stylePanel.restoreFontPanel();
            stylePanel.resetPanels();
        }

        String safeText = text == null ? "" : text;
        savedDrawBoard = currentDrawBoard();
        editingExisting = false;
        creatingNew = true;
        showInputPanel();
        editingMaterial = editController.addTextMaterial(safeText, 1);
        setInputText(safeText, true);
        focusInputLater();
    }

    /**
     * Same flow as startNewText, except the existing material is reused and its font is loaded
     * into the style panel.
     */
    public void startEditingMaterial(TextMaterial material) {
        if (editController == null || material == null) {
            return;
        }
        if (stylePanel != null) {
            stylePanel.refreshFontPanel();
            stylePanel.resetPanels();
            stylePanel.applyFontMaterial(material);
        }
        editingExisting = true;
        creatingNew = false;
        editingMaterial = material;
        savedDrawBoard = currentDrawBoard();
        showInputPanel();
        setInputText(material.getTextParams().text, true);
        focusInputLater();
    }

    /**
     * Moves the cursor to the end when selectAll is false; the clear button is updated explicitly.
     */
    public void setInputText(String text, boolean selectAll) {
        if (inputField == null) {
            return;
        }
        suppressTextWatcher = true;
        inputField.setText(text == null ? "" : text);
        if (selectAll) {
            inputField.selectAll();
        } else {
            inputField.setSelection(inputField.length());
        }
        suppressTextWatcher = false;
        updateClearButton(inputField.getText());
    }

    private void attachTextWatcher() {
        if (listenerAttached || inputField == null) {
            return;
        }
        listenerAttached = true;
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton(s);
                if (!suppressTextWatcher && editController != null && editingMaterial != null) {
                    editController.updateText(editingMaterial, s.toString());
                }
            }
        });
    }

    /**
     * The clear button is hidden (GONE) for null or empty text and shown otherwise.
     */
    private void updateClearButton(CharSequence text) {
        if (clearButton == null) {
            return;
        }
        boolean empty = TextUtils.isEmpty(text);
        clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * This change is not suppressed, so the watcher also sends the empty text to the material.
     */
    private void clearInputText() {
        if (inputField == null) {
            return;
        }
        inputField.setText("");
    }

    private void setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(this, this::onApplyInsets);
    }

    public void setStyleViews(
            BGEditTextPanelView stylePanel,
            View optionsView,
            View keyboardPanel,
            View mainPanel) {
        this.stylePanel = stylePanel;
        this.optionsView = optionsView;
        this.keyboardPanel = keyboardPanel;
        this.mainPanel = mainPanel;
    }

    /**
     * Asks for insets again so onApplyInsets runs for the new layout.
     */
    private void showInputPanel() {
        if (keyboardPanel != null) {
            keyboardPanel.setVisibility(View.VISIBLE);
            keyboardPanel.bringToFront();
        }
        if (optionsView != null)
            optionsView.setVisibility(View.GONE);
        if (stylePanel != null)
            stylePanel.setVisibility(View.GONE);
        if (mainPanel != null)
            mainPanel.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        bringToFront();
        ViewCompat.requestApplyInsets(this);
    }

    /**
     * Uses both the insets controller and InputMethodManager to hide the keyboard, after first
     * taking focus off the field.
     */
    private void hideKeyboard() {
        if (inputField == null) {
            return;
        }
        inputField.clearFocus();
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(this);
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.ime());
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    private void resetEditState(boolean requestHideMaterial) {
        // Checked before the state is cleared; onTextInputConfirmed is called only when the
        // session's selected material is a TextMaterial.
        boolean hideMaterial = requestHideMaterial
                && editController != null
                && (editController.getSelectedMaterial() instanceof TextMaterial);
        hideKeyboard();
        if (optionsView != null) {
            optionsView.setVisibility(View.GONE);
        }
        if (keyboardPanel != null) {
            keyboardPanel.setVisibility(View.GONE);
        }
        if (mainPanel != null) {
            mainPanel.setVisibility(View.VISIBLE);
        }
        setVisibility(View.GONE);
        setKeyboardOffset(0);
        editingExisting = false;
        creatingNew = false;
        editingMaterial = null;
        savedDrawBoard = null;
        if (hideMaterial) {
            editController.onTextInputConfirmed();
        }
    }

    /**
     * With no pending edit, only the panels are reset. Otherwise, empty text removes the material,
     * whether new or existing; confirmEdit passes true, while commitEdit and
     * prepareForMaterialChange pass false.
     */
    private void commitAndHide(boolean requestHideMaterial) {
        if (!hasPendingEdit()) {
            resetEditState(false);
            return;
        }
        if (stylePanel != null) {
            stylePanel.refreshFontPanel();
            stylePanel.resetPanels();
        }
        if (editController != null && editingMaterial != null) {
            if (TextUtils.isEmpty(getInputText())) {
                editController.removeMaterial(editingMaterial);
            } else {
                applyDrawBoard();
            }
        }
        resetEditState(requestHideMaterial);
    }

    private void focusInputLater() {
        if (inputField == null) {
            return;
        }
        // Posted so focus is requested after the visibility changes made by showInputPanel.
        inputField.post(this::focusAndShowKeyboard);
    }

    private void focusAndShowKeyboard() {
        // The panel may have been hidden before the post ran, so focus is skipped in that case.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
        showKeyboard(true);
        // Retries 80 ms later, in case the first implicit request did not open the keyboard.
        inputField.postDelayed(this::showKeyboardIfFocused, 80);
    }

    private void showKeyboardIfFocused() {
        if (getVisibility() != View.VISIBLE || !inputField.hasFocus()) {
            return;
        }
        // Asks for the keyboard again, this time forced, while the field still has focus.
        showKeyboard(false);
    }

    /**
     * An implicit request is tried first; the delayed retry passes false to ask for SHOW_FORCED.
     */
    private void showKeyboard(boolean implicit) {
        if (inputField == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputField,
                    implicit ? InputMethodManager.SHOW_IMPLICIT : InputMethodManager.SHOW_FORCED);
        }
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(this);
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.ime());
        }
        ViewCompat.requestApplyInsets(this);
    }

    private DrawBoard currentDrawBoard() {
        MECanvas canvas = editController == null ? null : editController.getCanvas();
        return canvas == null ? null : canvas.getCurrentDrawBoard();
    }

    private void applyDrawBoard() {
        MECanvas canvas = editController == null ? null : editController.getCanvas();
        if (canvas == null || canvas.drawBoardManager == null || savedDrawBoard == null) {
            return;
        }
        DrawBoard current = canvas.getCurrentDrawBoard();
        // Leaves the manager alone when the saved board is already current.
        if (current != null && current.equals(savedDrawBoard)) {
            return;
        }
        canvas.drawBoardManager.setCurrentDrawBoard(savedDrawBoard);
    }


    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        // The IME bottom inset includes the navigation bar, so the bar is subtracted. For example,
        // a keyboard of 900 px over a 48 px bar gives 852; with the keyboard closed, 0 − 48 is
        // clamped to 0.
        int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        int systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        setKeyboardOffset(Math.max(0, keyboardHeight - systemBars));
        return insets;
    }

    private void setKeyboardOffset(int offsetPx) {
    }
}
