/*
 * Lists each resolution as a row with its icon at the start edge, and marks the row at the preset
 * selected index. Pro sizes are labelled through a formatted string resource. A tap goes through
 * onRowClick. A pro size chosen without pro status starts the billing screen and leaves the sheet
 * open with nothing reported. Any other tap gives the resolution to the listener and closes the
 * sheet. Unlike the other sheets, the rows are not wrapped in a scroll view.
 */
package app.generate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.models.Resolution;
import com.talrovan.magiceraser.utils.ProStatus;

import java.util.ArrayList;
import java.util.List;

/** The output sizes; a pro size asked for without a subscription opens billing instead. */
public class ResolutionSheet extends BottomSheetDialogFragment {

    public interface OnResolutionSelected {
        void onResolutionSelected(Resolution resolution);
    }

    private List<Resolution> resolutions = new ArrayList<>();
    /**
     * -1 matches no row, so nothing is marked until setSelectedIndex is given a valid position.
     */
    private int selectedIndex = -1;
    private OnResolutionSelected listener;

    public void setResolutions(List<Resolution> resolutions) {
        this.resolutions = resolutions;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setOnResolutionSelected(OnResolutionSelected listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < resolutions.size(); i++) {
            Resolution resolution = resolutions.get(i);
            TextView row = new TextView(requireContext());
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // The relative form places the icon at the start edge, so it is on the left in
            // left-to-right layouts and on the right in right-to-left ones.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(resolution.getIconRes(), 0, 0, 0);
            row.setText(resolution.isPro() ? getString(R.string.ai_generate_pro_resolution, resolution.getLabel())
                    : resolution.getLabel());
            // Only the row whose position equals selectedIndex is marked, and a value out of range
            // marks none.
            row.setSelected(i == selectedIndex);
            row.setOnClickListener(v -> onRowClick(resolution));
            list.addView(row);
        }
        // Recreated by the system without its list and listener: close instead of showing an empty sheet
        if (listener == null) dismissAllowingStateLoss();
        return list;
    }

    private void onRowClick(Resolution resolution) {
        // Pro status is read at tap time, not when the rows are built.
        if (resolution.isPro() && !ProStatus.isPro()) {
            startActivity(new Intent(requireContext(), BillingActivity.class));
            // Returning here keeps the sheet open and leaves the listener uncalled.
            return;
        }
        if (listener != null) listener.onResolutionSelected(resolution);
        dismiss();
    }
}
