/*
 * Lets the user place control points on an image and tune each point's per-parameter intensity and
 * its scope, with the rendered result updating live. The overlay view turns touches into calls on
 * its PointEditListener. Those calls, the sliders, the tabs and the point menu all change the
 * shared ControlPointSource, which the PartialEditEffect renderer and the overlay read, and then
 * call notifyChanged or invalidate. Each change first saves a snapshot into EditHistory so that
 * undo and redo can restore the points. The effect field is set only in createRenderer, so every
 * handler that uses it relies on the renderer having been created first.
 */
package com.talrovan.magiceraser.views.partialedit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.effects.partialedit.PartialEditEffect;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.graphics.CropTransforms;
import com.talrovan.magiceraser.views.common.BaseEditorView;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import pointedit.ControlPointSource;
import pointedit.EditHistory;
import app.editor.render.PhotoRenderer;

import java.util.ArrayList;
import java.util.List;

/** Editor for local adjustments driven by placed control points. */
public class PartialEditFragment extends BaseEditorView {

    /**
     * Callback variant that receives the point list; onImageReady is given an empty default so an
     * implementer only has to supply applyPoints.
     */
    public interface PartialEditListener extends BaseEditorView.EditorCallback {

        @Override
        default void onImageReady(Bitmap bitmap) { }

        /**
         * Receives the copies built in requestImagePick, so changes made by the receiver never
         * reach editState.
         */
        void applyPoints(List<ControlPoint> points);
    }

    // ── Views ────────────────────────────────────────────────────────────────
    private PartialEditOverlayView overlayView;
    /**
     * Its measured size is what updateOverlayBounds fits the image frame into.
     */
    private FrameLayout canvasContainer;

    // Per-point controls
    private View pointControls;
    private TextView hintText;
    private Slider intensitySlider;
    private Slider scopeSlider;
    private TextView intensityLabel;
    private TextView scopeLabel;
    /**
     * Holds one tab per ControlPoint.Param in values() order, so a tab's position indexes values()
     * directly.
     */
    private TabLayout paramTabs;

    // ── Data ─────────────────────────────────────────────────────────────────
    private final ControlPointSource editState = new ControlPointSource();
    /**
     * Holds snapshots of editState; every mutating action saves one before it changes anything, so
     * undo steps back over that change.
     */
    private final EditHistory history = new EditHistory();
    /**
     * Chooses which parameter the intensity slider reads and writes; scope is a single value per
     * point and does not depend on this.
     */
    private ControlPoint.Param selectedParam = ControlPoint.Param.BRIGHTNESS;

    // Display image dimensions (for coordinate mapping)
    private int contentWidth  = 0;
    /**
     * Stays zero until a material sets it, and updateOverlayBounds does nothing while it is zero.
     */
    private int contentHeight = 0;
    /**
     * Keeps the last valid bitmap size; a null or recycled bitmap in onMaterialLoaded leaves the
     * previous values in place.
     */
    private int bitmapWidth   = 0;
    private int bitmapHeight  = 0;

    /** Crop of the loaded material, or null when it has none or it is the identity. */
    private CropParams cropParams;

    // ── Effect ───────────────────────────────────────────────────────────────
    private PartialEditEffect effect;

    /** Delayed highlight clear after scope slider interaction ends. */
    private final Runnable clearHighlightRunnable = () -> effect.setHighlightedParam(-1);

    // ── Construction ─────────────────────────────────────────────────────────
    public PartialEditFragment(Context context) {
        this(context, null);
    }

    public PartialEditFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // ── BaseEditorView abstract implementations ───────────────────────────────
    @Override
    protected int getLayoutRes() { return R.layout.fragment_editor_partialedit_control_points; }

    @Override
    protected void initEditor() {
        overlayView   = findViewById(R.id.partialOverlayView);
        canvasContainer = findViewById(R.id.canvasContainer);
        pointControls = findViewById(R.id.pointControls);
        hintText      = findViewById(R.id.hintText);
        intensitySlider = findViewById(R.id.intensitySlider);
        scopeSlider   = findViewById(R.id.scopeSlider);
        intensityLabel = findViewById(R.id.intensityLabel);
        scopeLabel    = findViewById(R.id.scopeLabel);
        paramTabs     = findViewById(R.id.paramTabs);

        // All views are looked up first because the setup methods register listeners that refer to
        // them.
        setupParamTabs();
        setupSliders();
        setupOverlay();
    }

    @Override
    protected PhotoRenderer createRenderer() {
        // Built on the same editState the overlay edits, so point changes reach the renderer once
        // notifyChanged is called.
        effect = new PartialEditEffect(getContext(), editState);
        return effect;
    }

    @Override
    protected boolean canUndo() { return history.hasUndo(); }

    @Override
    protected boolean canRedo() { return history.hasRedo(); }

    @Override
    protected boolean canMask() {
        // Masking clears every point (see applyMask), so it is offered only when at least one
        // point exists.
        return !editState.isEmpty();
    }

    @Override
    protected boolean requiresPurchase() {
        // True only when there are no points and nothing to undo or redo.
        return editState.isEmpty() && !history.hasUndo() && !history.hasRedo();
    }

    /** Hands copies of the points to a partial-edit callback; otherwise defers to the base class. */
    @Override
    protected void requestImagePick() {
        // Any callback that is not a PartialEditListener gets the base-class behaviour instead of
        // the points.
        if (!(resultCallback instanceof PartialEditListener)) {
            super.requestImagePick();
            return;
        }
        // Each point goes through the copy constructor, so the receiver gets separate objects
        // rather than the live ones.
        List<ControlPoint> copies = new ArrayList<>(editState.points.size());
        for (ControlPoint point : editState.points) {
            copies.add(new ControlPoint(point));
        }
        ((PartialEditListener) resultCallback).applyPoints(copies);
    }

    @Override
    protected void onMaterialLoaded(ImageMaterial material) {
        Bitmap base = material.getBitmap();
        CropParams crop = material.getCropParams();
        // A null or recycled bitmap skips the update and leaves the previous dimensions in use.
        if (base != null && !base.isRecycled()) {
            bitmapWidth = base.getWidth();
            bitmapHeight = base.getHeight();
        }
        // An identity crop is stored as null, so updateCropFrame draws no outline for it.
        cropParams = (crop != null && !crop.isIdentity()) ? crop.clone() : null;
        contentWidth = bitmapWidth;
        contentHeight = bitmapHeight;
        // Restored points replace the current ones as copies, so edits here do not change the
        // material's list.
        editState.points.clear();
        editState.selected = null;
        List<ControlPoint> restored = material.getPartialEditPoints();
        if (restored != null) {
            for (ControlPoint point : restored) {
                editState.points.add(new ControlPoint(point));
            }
            if (!editState.points.isEmpty()) {
                // Selects the last restored point so the sliders show its values straight away.
                editState.selected = editState.points.get(editState.points.size() - 1);
            }
        }
        // Geometry and controls are refreshed before the history is cleared, so the loaded points
        // become the starting state and undo cannot go back to the previous material's points.
        updateOverlayBounds();
        updateCropFrame();
        refreshControls();
        history.clear();
        updateButtons();
    }

    @Override
    protected void undo() {
        // History writes the earlier state into editState; refreshAfterChange then syncs the
        // sliders, overlay, renderer and buttons.
        history.undo(editState);
        refreshAfterChange();
    }

    @Override
    protected void redo() {
        history.redo(editState);
        refreshAfterChange();
    }

    @Override
    protected void applyMask() {
        // Snapshot first so that clearing all points can be undone.
        saveSnapshot();
        editState.points.clear();
        editState.selected = null;
        refreshAfterChange();
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    private void setupOverlay() {
        overlayView.setSession(editState, new PartialEditOverlayView.PointEditListener() {
            // Makes a drag one undo step: the first move saves a snapshot, and adding or selecting
            // a point resets the flag. Pressing an existing point selects it first, so each new
            // drag saves once.
            private boolean snapshotTaken;

            @Override
            public void onPointMoved(ControlPoint pt) {
                if (!snapshotTaken) {
                    saveSnapshot();
                    snapshotTaken = true;
                }
                effect.notifyChanged();
            }

            @Override
            public ControlPoint addPointAt(float x, float y) {
                // Snapshot before adding, so undo removes the new point.
                saveSnapshot();
                ControlPoint point = editState.addPoint(x, y);
                refreshControls();
                effect.notifyChanged();
                snapshotTaken = false;
                return point;
            }

            @Override
            public void onPointSelected(ControlPoint pt) {
                refreshControls();
                snapshotTaken = false;
            }

            @Override
            public void onMaxPointsReached() {
                // The count passed to the message is fixed at 8; whether a point can be added is
                // decided by editState.canAddPoint in the overlay.
                Toast.makeText(getContext(),
                        getContext().getString(R.string.partial_edit_max_points, 8),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void showPointMenu(ControlPoint pt) {
                PartialEditFragment.this.showPointMenu(pt);
            }
        });

        // Refits the overlay whenever the container's layout changes; updateOverlayBounds returns
        // early until image dimensions are known.
        canvasContainer.addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> updateOverlayBounds());
    }

    private void setupSliders() {
        // Slider values are stored divided by 100, so a slider value of 50 sets an intensity of
        // 0.5; the label shows the value truncated to an int.
        intensitySlider.addOnChangeListener((slider, value, fromUser) -> {
            intensityLabel.setText(String.valueOf((int) value));
            // The fromUser check stops the values that refreshControls sets from being written
            // back into the point.
            if (fromUser && editState.selected != null) {
                editState.selected.setIntensityFor(selectedParam, value / 100f);
                effect.notifyChanged();
                overlayView.invalidate();
            }
        });
        intensitySlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                // One snapshot when touch starts makes the whole drag a single undo step; a
                // pending highlight clear is cancelled and the highlight is removed at once.
                saveSnapshot();
                PartialEditFragment.this.removeCallbacks(clearHighlightRunnable);
                effect.setHighlightedParam(-1);
            }
            @Override
            public void onStopTrackingTouch(Slider slider) { }
        });

        scopeSlider.addOnChangeListener((slider, value, fromUser) -> {
            scopeLabel.setText(String.valueOf((int) value));
            if (fromUser && editState.selected != null) {
                editState.selected.scope = value / 100f;
                effect.notifyChanged();
                overlayView.invalidate();
            }
        });
        scopeSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                saveSnapshot();
                PartialEditFragment.this.removeCallbacks(clearHighlightRunnable);
                // While scope is dragged, the current parameter is highlighted at full strength so
                // the area it affects is visible.
                effect.highlightParam(effect.paramIndex(selectedParam), 1f);
            }

            // The highlight is cleared 600 ms after release; a new drag on either slider cancels
            // that pending clear.
            @Override
            public void onStopTrackingTouch(Slider slider) {
                // Clear the highlight shortly after the drag ends.
                postDelayed(clearHighlightRunnable, 600);
            }
        });
    }

    private void setupParamTabs() {
        // Tabs are added in values() order before the listener is attached, so adding them does
        // not fire onTabSelected.
        for (ControlPoint.Param p : ControlPoint.Param.values()) {
            paramTabs.addTab(paramTabs.newTab().setText(paramLabel(p)));
        }
        paramTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position maps back to the enum through the same values() order used when
                // the tabs were added.
                selectedParam = ControlPoint.Param.values()[tab.getPosition()];
                refreshControls();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private void refreshAfterChange() {
        // Controls are synced before repainting and re-rendering, then the undo/redo buttons are
        // updated.
        refreshControls();
        overlayView.invalidate();
        effect.notifyChanged();
        updateButtons();
    }

    /**
     * Buttons are updated here so undo becomes available as soon as a snapshot exists.
     */
    private void saveSnapshot() {
        history.save(editState);
        updateButtons();
    }

    private void refreshControls() {
        boolean hasPoint = editState.selected != null;
        // INVISIBLE keeps the controls' space in the layout, while GONE removes the hint from it.
        pointControls.setVisibility(hasPoint ? View.VISIBLE : View.INVISIBLE);
        hintText.setVisibility(hasPoint ? View.GONE : View.VISIBLE);
        if (!hasPoint) {
            intensitySlider.setEnabled(false);
            scopeSlider.setEnabled(false);
            return;
        }
        intensitySlider.setEnabled(true);
        scopeSlider.setEnabled(true);
        // Stored values are multiplied by 100 and snapped, because a Material Slider rejects
        // values outside its range or off its step; with a step of 1, an intensity of 0.333
        // becomes 33.3 and then 33.
        float intensity = editState.selected.intensityFor(selectedParam) * 100f;
        intensitySlider.setValue(snapSliderValue(intensitySlider, intensity));
        float scope = editState.selected.scope * 100f;
        scopeSlider.setValue(snapSliderValue(scopeSlider, scope));
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    private void showPointMenu(ControlPoint pt) {
        // The option order sets the meaning of which: 0 resets the point and any other index
        // removes it.
        String[] options = {
            getContext().getString(R.string.partial_edit_action_reset),
            getContext().getString(R.string.action_remove)
        };
        new MaterialAlertDialogBuilder(getContext(), com.google.android.material.R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setItems(options, (dialog, which) -> onPointMenuChoice(pt, dialog, which))
                .show();
    }

    private void onPointMenuChoice(ControlPoint pt, DialogInterface dialog, int which) {
        // Snapshot before either action so that a reset or removal can be undone.
        saveSnapshot();
        if (which == 0) {
            pt.resetAdjustments();
        } else {
            // The selected point goes through removeSelected; any other point is removed from the
            // list directly, leaving the selection as it was.
            if (editState.selected == pt) {
                editState.removeSelected();
            } else {
                editState.points.remove(pt);
            }
        }
        refreshControls();
        overlayView.invalidate();
        effect.notifyChanged();
    }

    /**
     * Clamps the value into the slider's range, then rounds it to the nearest step counted from
     * min. With min -100, step 5 and value -37: (-37 + 100) / 5 = 12.6, which rounds to 13, giving
     * -100 + 65 = -35. A step of zero or less means the slider is continuous, so the clamped value
     * is returned.
     */
    private static float snapSliderValue(Slider slider, float value) {
        float min = slider.getValueFrom();
        float max = slider.getValueTo();
        float step = slider.getStepSize();
        value = clampValue(value, min, max);
        if (step <= 0f) return value;
        // Clamps again because rounding up can pass max when the range is not a whole number of
        // steps.
        float rounded = min + Math.round((value - min) / step) * step;
        return clampValue(rounded, min, max);
    }

    private static float clampValue(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Tab labels are hard-coded; any parameter without a case falls back to its enum name.
     */
    private static String paramLabel(ControlPoint.Param p) {
        switch (p) {
            case BRIGHTNESS: return "Brightness";
            case CONTRAST:   return "Contrast";
            case SATURATION: return "Saturation";
            case VIBRANCE:   return "Vibrance";
            case HIGHLIGHT:  return "Highlight";
            case SHADOW:     return "Shadow";
            case TEMPERATURE: return "Temp";
            case TINT:        return "Tint";
            default:         return p.name();
        }
    }

    /**
     * Maps the crop output rectangle through the crop matrix and normalises it to the
     * bitmap dimensions for the overlay's crop outline.
     */
    private void updateCropFrame() {
        // Returns early if the views have not been looked up yet.
        if (overlayView == null) return;
        if (cropParams == null || bitmapWidth <= 0 || bitmapHeight <= 0) {
            overlayView.setCropFrame(null);
            return;
        }
        // The output size is the crop fraction of the bitmap, at least 1 px; 1000×800 with width
        // 0.5 and height 0.25 gives 500×200.
        int outW = Math.max(1, Math.round(bitmapWidth * cropParams.width));
        int outH = Math.max(1, Math.round(bitmapHeight * cropParams.height));
        Matrix mtx = CropTransforms.buildCropMatrix(cropParams, bitmapWidth, bitmapHeight);
        float[] pts = new float[] {
            0f, 0f,
            outW, 0f,
            outW, outH,
            0f, outH
        };
        mtx.mapPoints(pts);
        // Dividing x by the width and y by the height gives the same 0–1 frame-relative form as
        // point positions, so the overlay can scale both the same way; x = 250 on a 1000-wide
        // bitmap becomes 0.25.
        for (int i = 0; i < 4; i++) {
            pts[2 * i]     /= bitmapWidth;
            pts[2 * i + 1] /= bitmapHeight;
        }
        overlayView.setCropFrame(pts);
    }

    /** Recomputes overlay geometry from canvas size and image dimensions. */
    private void updateOverlayBounds() {
        // Nothing is fitted until a material has supplied image dimensions.
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        float viewW = canvasContainer.getWidth();
        float viewH = canvasContainer.getHeight();
        if (viewW <= 0 || viewH <= 0) {
            return;
        }
        // Fits the image inside the container and centres it; a 1080×1600 view with 2000×1000
        // content gives scale min(0.54, 1.6) = 0.54, a 1080×540 frame, left 0 and top 530.
        float scale = Math.min(viewW / contentWidth, viewH / contentHeight);
        float w = contentWidth * scale;
        float h = contentHeight * scale;
        float left = (viewW - w) * 0.5f;
        float top  = (viewH - h) * 0.5f;
        overlayView.setFrameBounds(left, top, left + w, top + h);
    }
}
