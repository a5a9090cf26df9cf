package com.talrovan.magiceraser.activities;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.views.BGEditTextInputPanelView;
import com.talrovan.magiceraser.views.BGEditTextPanelView;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import editor.EditSession;

/**
 * The layer editor: puts the photo of extra "data" (or, with "start_blank_canvas", an empty board) on the
 * MECanvas and hosts the text tool: keyboard entry and the text bar with its panels.
 */
public class BGEditActivityNew extends AppCompatActivity implements EditSession {
    private static final int BLANK_SIZE = 1080;

    private final Deque<DrawBoard> undoStack = new ArrayDeque<>();
    private MECanvas canvas;
    private BGEditTextPanelView textPanel;
    private BGEditTextInputPanelView textInput;
    private View mainPanel;
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_edit);
        canvas = findViewById(R.id.me_canvas);
        textPanel = findViewById(R.id.text_panel);
        textInput = findViewById(R.id.text_input_panel);
        mainPanel = findViewById(R.id.main_panel);
        textPanel.bindSession(this);
        textInput.setEditController(this);
        textInput.setStyleViews(textPanel, null, null, mainPanel);
        findViewById(R.id.btn_add_text).setOnClickListener(v -> openTextInput());

        DrawBoard board;
        Uri data = getIntent().getParcelableExtra("data");
        if (getIntent().getBooleanExtra("start_blank_canvas", false) || data == null) {
            board = new DrawBoard(BLANK_SIZE, BLANK_SIZE);
        } else {
            try {
                photo = ImageUtil.decodeSampled(data, 2048);
                board = new DrawBoard(photo.getWidth(), photo.getHeight());
                board.addItem(new ImageMaterial(new BitmapSource(photo)));
            } catch (IOException e) {
                finish();
                return;
            }
        }
        canvas.setDrawBoard(board);
    }

    public MECanvas getCanvasView() {
        return canvas;
    }

    /** Opens the keyboard on the selected text, or on a new one. */
    public void openTextInput() {
        MaterialBase selected = getSelectedMaterial();
        if (selected instanceof TextMaterial) textInput.startEditingMaterial((TextMaterial) selected);
        else textInput.startNewText("");
    }

    // ---- EditSession ----

    @Override
    public MECanvas getCanvas() {
        return canvas;
    }

    @Override
    public MaterialBase getMaterial() {
        return canvas.getSelectedMaterial();
    }

    @Override
    public MaterialBase getSelectedMaterial() {
        return canvas.getSelectedMaterial();
    }

    @Override
    public void beginEdit() {
        undoStack.push(canvas.getCurrentDrawBoard().clone());
    }

    @Override
    public void updateTextParams(TextMaterial material, TextParams params) {
        material.setTextParams(params);
        onParamsChanged();
    }

    @Override
    public void updateText(TextMaterial material, String text) {
        material.getTextParams().text = text;
        onParamsChanged();
    }

    @Override
    public void invalidateCanvas() {
        canvas.redraw();
    }

    @Override
    public void onParamsChanged() {
        canvas.redraw();
        textPanel.updateDots();
    }

    @Override
    public void animatePanelIn(View panel) {
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void animatePanelOut(View panel, Runnable onHidden) {
        panel.setVisibility(View.GONE);
        if (onHidden != null) onHidden.run();
    }

    @Override
    public void onPanelClosed() {
        textPanel.updateDots();
    }

    @Override
    public void undo() {
        if (undoStack.isEmpty()) return;
        canvas.setDrawBoard(undoStack.pop());
        textPanel.setVisibility(View.GONE);
    }

    @Override
    public void deselect() {
        textPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public TextMaterial addTextMaterial(String text, int gravity) {
        beginEdit();
        TextMaterial material = new TextMaterial();
        material.getTextParams().text = text;
        material.getTextParams().gravity = gravity;
        material.setFontSource(new SystemFontSource("Roboto"));
        canvas.getCurrentDrawBoard().addItem(material);
        canvas.setSelectedMaterial(material);
        return material;
    }

    @Override
    public void removeMaterial(TextMaterial material) {
        canvas.getCurrentDrawBoard().removeMaterial(material);
        if (canvas.getSelectedMaterial() == material) canvas.setSelectedMaterial(null);
        canvas.redraw();
    }

    @Override
    public void onTextInputConfirmed() {
        mainPanel.setVisibility(View.GONE);
        textPanel.setVisibility(View.VISIBLE);
        textPanel.refreshAll();
    }

    public interface CanvasColorCallback {
        void onColorPicked(int color);
    }

    /** The next tap on the canvas reports the colour of the photo under the finger (the palette's eyedropper). */
    public void pickColorFromCanvas(CanvasColorCallback callback) {
        canvas.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            canvas.setOnTouchListener(null);
            callback.onColorPicked(colorAt(canvas.screenToBoard(event.getX(), event.getY())));
            return true;
        });
    }

    /** Board points have their origin at the centre and y up; the photo fills the board. */
    private int colorAt(PointF point) {
        if (photo == null) return 0;
        int px = Math.max(0, Math.min(photo.getWidth() - 1, (int) (point.x + photo.getWidth() / 2f)));
        int py = Math.max(0, Math.min(photo.getHeight() - 1, (int) (photo.getHeight() / 2f - point.y)));
        return photo.getPixel(px, py);
    }
}
