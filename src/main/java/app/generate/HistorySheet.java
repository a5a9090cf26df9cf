/*
 * Builds a scrolling bottom sheet with one text row per history entry, showing the prompt above
 * its time. A tap on a row passes that entry's prompt to the listener and closes the sheet.
 */
package app.generate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.utils.PromptHistoryStore;

import java.util.ArrayList;
import java.util.List;

/** The prompts used before; a tap puts one back into the prompt box. */
public class HistorySheet extends BottomSheetDialogFragment {

    public interface OnPromptSelectedListener {
        void onPromptSelected(String prompt);
    }

    /**
     * Starts empty so that a sheet shown without setItems still builds a valid view.
     */
    private List<PromptHistoryStore.Entry> items = new ArrayList<>();
    private OnPromptSelectedListener listener;

    public void setItems(List<PromptHistoryStore.Entry> items) {
        this.items = items;
    }

    public void setOnPromptSelectedListener(OnPromptSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; rows use all of it at the sides and half above and below, so
        // 32 px and 16 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (PromptHistoryStore.Entry entry : items) {
            TextView row = new TextView(requireContext());
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setText(entry.getPrompt() + "\n" + entry.getTime());
            row.setOnClickListener(v -> {
                // The listener is checked at tap time, so the sheet still closes when none was
                // set.
                if (listener != null) listener.onPromptSelected(entry.getPrompt());
                dismiss();
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        // Recreated by the system without its list and listener: close instead of showing an empty sheet
        if (listener == null) dismissAllowingStateLoss();
        return scroll;
    }
}
