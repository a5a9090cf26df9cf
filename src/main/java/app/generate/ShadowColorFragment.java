/*
 * Shows a list of shadow color choices: a picker-dialog entry, a pick-from-canvas entry, an
 * optional "no color" entry, and then the preset colors. The starting color and the showNoColor
 * and showAlphaSlider flags come from newInstance arguments, which are read in onCreateView.
 * Chosen colors go to a ShadowColorListener, which is either set by the caller or taken from the
 * parent fragment. A color from the dialog or the canvas that is not yet listed is inserted at
 * index 3. updateSelection then copies items into the adapter, highlights the current color and
 * scrolls to it. Canvas picks go through the hosting BGEditActivityNew, and pendingCanvasPick
 * allows only one request at a time.
 */
package app.generate;

import adapters.ShadowColorAdapter;

import decorations.SpacingItemDecoration;

import android.content.Context;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.utils.PresetColors;
import com.skydoves.colorpickerview.ColorPickerDialog;

import listeners.ShadowColorListener;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShadowColorFragment extends Fragment {
    private RecyclerView recyclerView;
    private ShadowColorAdapter adapter;
    private List<ShadowColorAdapter.ColorItem> items;
    private ShadowColorListener listener;
    private Context context;
    private Integer currentColor = null;
    private boolean enabled = true;
    private SpacingItemDecoration itemDecoration;
    private BGEditActivityNew activity;

    private boolean pendingCanvasPick = false;
    private boolean showNoColor = true;
    private boolean showAlphaSlider = true;

    /**
     * The color key is left out when the value is null, so currentColor stays null and nothing
     * starts selected.
     */
    public static ShadowColorFragment newInstance(Integer currentShadowColors, boolean showNoColor,  boolean showAlphaSlider) {
        ShadowColorFragment fragment = new ShadowColorFragment();
        Bundle args = new Bundle();
        if (currentShadowColors != null) {
            args.putInt("currentShadowColors", currentShadowColors);
        }
        args.putBoolean("showNoColor", showNoColor);
        args.putBoolean("showAlphaSlider", showAlphaSlider);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Safe to call before the view exists: the flag is kept and applied again in onCreateView. A
     * disabled list is shown at half opacity.
     */
    public void setColorPickerEnabled(boolean enabled) {
        this.enabled = enabled;
        if (recyclerView != null) {
            recyclerView.setEnabled(enabled);
            recyclerView.setAlpha(enabled ? 1f : 0.5f);
        }
        if (adapter != null) adapter.setEnabled(enabled);
    }


    /**
     * The picker and canvas entries only open a chooser and leave currentColor unchanged. The
     * other entries report their color at once; the "no color" entry carries 0, as set in
     * buildItems.
     */
    private void onItemClicked(ShadowColorAdapter.ColorItem item) {
        if (item.type == ShadowColorAdapter.ColorItemType.COLOR_PICKER) {
            showColorPicker();
        } else if (item.type == ShadowColorAdapter.ColorItemType.PICK_FROM_CANVAS) {
            pickFromCanvas();
        } else {
            currentColor = item.color;
            updateSelection();
            if (listener != null)
                listener.onShadowColorSelected(currentColor);
        }
    }

    /**
     * Returns without doing anything until the view, the adapter and items all exist, so setters
     * called early only store their value.
     */
    private void updateSelection() {
        if (adapter == null || items == null || recyclerView == null) return;

        Integer color = currentColor;
        // Màu 0 chỉ được chọn khi có mục "no color"
        if (!showNoColor && color != null && color == 0) {
            color = null;
        }
        if (color != null) {
            boolean found = false;
            for (ShadowColorAdapter.ColorItem it : items) {
                if ((it.type == ShadowColorAdapter.ColorItemType.PURE_COLOR || it.type == ShadowColorAdapter.ColorItemType.NO_COLOR) && it.color == color) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Index 3 is the first preset slot when the "no color" entry is present (picker,
                // canvas, no color). Without it, the color lands after the first preset, for
                // example [picker, canvas, p0, new, p1, …]. The inserted item stays in items, so
                // later calls find it and do not add it again.
                items.add(3, new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.PURE_COLOR, color, 0));
            }
        }
        // The adapter gets its own list, so later inserts into items only show up after the next
        // setItems call.
        List<ShadowColorAdapter.ColorItem> newItems = new ArrayList<>(items);
        adapter.setItems(newItems);

        int position = -1;
        if (color != null) {
            for (int i = 0; i < newItems.size(); i++) {
                ShadowColorAdapter.ColorItem item = newItems.get(i);
                if ((item.type == ShadowColorAdapter.ColorItemType.PURE_COLOR || item.type == ShadowColorAdapter.ColorItemType.NO_COLOR) && item.color == color) {
                    position = i;
                    break;
                }
            }
        }
        if (position != -1) {
            adapter.setSelectedPosition(position);
            recyclerView.scrollToPosition(position);
        } else {
            adapter.setSelectedPosition(-1);
        }
    }

    //ColorPicker
    private void showColorPicker() {
        if (adapter == null) return;
        // The current highlight is saved before the dialog opens, so closing the dialog without a
        // pick can restore it.
        int position = adapter.getSelectedPosition();
        ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(context, 5);
        builder.setTitle(2131886244);
        // A one-element array is used because the lambda can only capture an effectively final
        // variable; the OK callback sets it so that the restore step does nothing after a pick.
        final boolean[] colorPicked = {false};
        Runnable restoreSelection = () -> {
            if (!colorPicked[0]) {
                if (position != -1) {
                    adapter.setSelectedPosition(position);
                    // post defers the scroll to a later pass of the main thread, after the dialog
                    // has closed.
                    recyclerView.post(() -> recyclerView.scrollToPosition(position));
                } else {
                    adapter.setSelectedPosition(-1);
                }
            }
        };
        builder.setPositiveButton(getString(2131887115), (ColorEnvelopeListener) (envelope, fromUser) -> {
            colorPicked[0] = true;
            selectColor(envelope.getColor());
        });
        builder.setNegativeButton(getString(2131886213), (dialog, which) -> dialog.dismiss());
        // Runs on every dismissal, including after OK. It reverts the highlight only if the OK
        // callback has not set colorPicked yet.
        builder.setOnDismissListener(dialog -> restoreSelection.run());
        builder.attachAlphaSlideBar(showAlphaSlider);
        builder.attachBrightnessSlideBar(true);
        builder.show();
    }

    /**
     * Each key is checked before it is read, so missing keys keep the field defaults: a null color
     * and both flags true.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) return;
        if (args.containsKey("currentShadowColors")) {
            currentColor = args.getInt("currentShadowColors");
        }
        if (args.containsKey("showNoColor")) {
            showNoColor = args.getBoolean("showNoColor", true);
        }
        if (args.containsKey("showAlphaSlider")) {
            showAlphaSlider = args.getBoolean("showAlphaSlider", true);
        }
    }

    /**
     * Rebuilds items and a new adapter each time the view is created. The spacing decoration is
     * created only once and reused when the view is recreated.
     */
    private void setupRecyclerView() {
        buildItems();
        if (recyclerView.getItemDecorationCount() > 0) {
            for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
                recyclerView.removeItemDecorationAt(i);
            }
        }
        adapter = new ShadowColorAdapter(context, new ArrayList<>(items), this::onItemClicked);
        //Auto Scroll
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int selectedPosition = adapter.getSelectedPosition();
        if (layoutManager != null && selectedPosition != -1) {
            recyclerView.smoothScrollToPosition(selectedPosition);
        }

        //Cấu hình spacing cho recyclerView
        if (itemDecoration == null) {
            int spacingPx = getResources().getDimensionPixelSize(2131100729);
            itemDecoration = new SpacingItemDecoration(spacingPx, true);
        }
        recyclerView.addItemDecoration(itemDecoration);
        // Runs before setAdapter, once the view, the adapter and items all exist, so the starting
        // color is inserted and highlighted the first time the list is drawn.
        updateSelection();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The fixed order is picker at 0, canvas at 1, an optional "no color" at 2, and then the
     * presets; the inserts at index 3 depend on this layout.
     */
    private void buildItems() {
        items = new ArrayList<>();
        List<Integer> presetList = PresetColors.getColors();
        items.add(new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.COLOR_PICKER, 0, 2131165561));
        items.add(new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.PICK_FROM_CANVAS, 0, 2131165614));
        if (showNoColor)
            items.add(new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.NO_COLOR, 0, 2131165553));
        for (int color : presetList) {
            items.add(new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.PURE_COLOR, color, 0));
        }
    }

    /**
     * Only PURE_COLOR items count as existing here. The listener is told about the color before
     * the list updates.
     */
    private void selectColor(int color) {
        // Nếu đã có color này trong items thì chỉ select, còn không thì thêm vào vị trí 3
        boolean existed = false;
        for (ShadowColorAdapter.ColorItem it : items) {
            if (it.type == ShadowColorAdapter.ColorItemType.PURE_COLOR && it.color == color) {
                existed = true;
                break;
            }
        }
        if (!existed) {
            items.add(3, new ShadowColorAdapter.ColorItem(ShadowColorAdapter.ColorItemType.PURE_COLOR, color, 0));
        }
        currentColor = color;
        if (listener != null) listener.onShadowColorSelected(color);
        updateSelection();
    }

    private void pickFromCanvas() {
        // Ignores further taps while a canvas request is pending; the flag is cleared when the
        // color comes back or in onDetach, so a request that never returns blocks new ones until
        // the fragment detaches.
        if (activity != null && !pendingCanvasPick) {
            pendingCanvasPick = true;  // ← đặt flag
            activity.pickColorFromCanvas(color -> {
                onCanvasColorPicked(color);
            });
        }
    }


    private void onCanvasColorPicked(int color) {
        selectColor(color);
        pendingCanvasPick = false;
    }

    public void setListener(ShadowColorListener listener) {
        this.listener = listener;
    }

    public void setShowAlphaSlider(boolean showAlphaSlider) {
        this.showAlphaSlider = showAlphaSlider;
    }

    /**
     * Does not rebuild items, so the "no color" entry itself does not appear or disappear until
     * setupRecyclerView runs again; the new flag only changes how updateSelection treats color 0.
     */
    public void setShowNoColor(boolean showNoColor) {
        this.showNoColor = showNoColor;
        updateSelection();
    }

    /**
     * Before the view exists this only stores the color, and setupRecyclerView applies it later.
     */
    public void setCurrentColor(int color) {
        this.currentColor = color;
        if (adapter != null && items != null && recyclerView != null) {
            updateSelection();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BGEditActivityNew) {
            activity = (BGEditActivityNew) context;
        }
        // The parent fragment is used only when no listener was set explicitly.
        if (listener == null && getParentFragment() instanceof ShadowColorListener) {
            listener = (ShadowColorListener) getParentFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493058, container, false);
        // Must come before setupRecyclerView, because buildItems reads showNoColor.
        readArguments();
        recyclerView = view.findViewById(R.id.recyclerView);
        setupRecyclerView();
        setColorPickerEnabled(enabled);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        listener = null;
        activity = null;
        pendingCanvasPick = false;
    }
}
