/*
 * Builds a scrolling bottom sheet in code, with a title and a wrapping row of value labels for
 * each option. The label whose position equals the option's selected index is marked selected. A
 * tap sets the option's selected index to that position, or to -1 if it was already chosen. It
 * then re-marks every label in that row and hands the whole option list to the listener. The
 * stored list is the caller's own reference and its options are changed in place, so the caller
 * sees each choice in its own list as well.
 */
package app.generate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.models.AdvancedOption;

import java.util.ArrayList;
import java.util.List;

/** Each advanced option with its values; a tap chooses a value, a second tap clears it. */
public class AdvancedOptionsSheet extends BottomSheetDialogFragment {

    /**
     * Receives the full option list after every tap, not only the option that changed.
     */
    public interface OnSelectionChanged {
        void onSelectionChanged(List<AdvancedOption> options);
    }

    /**
     * Starts empty so that a sheet built without setOptions still creates a valid, empty view.
     */
    private List<AdvancedOption> options = new ArrayList<>();
    private OnSelectionChanged listener;

    public void setOptions(List<AdvancedOption> options) {
        this.options = options;
    }

    public void setOnSelectionChanged(OnSelectionChanged listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Converts 8 dp to pixels; at density 2.0 this gives 16 px, and the cast truncates any
        // fraction.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (AdvancedOption option : options) {
            TextView title = new TextView(requireContext());
            title.setPadding(pad * 2, pad, pad * 2, 0);
            title.setText(option.getName());
            list.addView(title);
            FlexboxLayout values = new FlexboxLayout(requireContext());
            values.setFlexWrap(com.google.android.flexbox.FlexWrap.WRAP);
            values.setPadding(pad, 0, pad, 0);
            for (int i = 0; i < option.getValues().size(); i++) {
                // A copy of the loop index that the click lambda can capture, since i is not
                // effectively final.
                int index = i;
                TextView value = new TextView(requireContext());
                value.setPadding(pad, pad, pad, pad);
                value.setText(option.getValues().get(i));
                value.setSelected(option.getSelectedIndex() == i);
                value.setOnClickListener(v -> {
                    // Tapping the chosen value clears it: with index 1 selected, a tap on 1 gives
                    // -1 (none) and a tap on 2 gives 2.
                    option.setSelectedIndex(option.getSelectedIndex() == index ? -1 : index);
                    // Relies on child c being the label for value c, which holds because labels
                    // are added in value order and nothing else goes into this row.
                    for (int c = 0; c < values.getChildCount(); c++) {
                        values.getChildAt(c).setSelected(option.getSelectedIndex() == c);
                    }
                    if (listener != null) listener.onSelectionChanged(options);
                });
                values.addView(value);
            }
            list.addView(values);
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        // Recreated by the system without its list and listener: close instead of showing an empty sheet
        if (listener == null) dismissAllowingStateLoss();
        return scroll;
    }
}
