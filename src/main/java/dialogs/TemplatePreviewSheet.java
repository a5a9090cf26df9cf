/*
 * Bottom sheet that shows a three-column grid of the templates in the group held by
 * TemplateSelection, but only when that group's key matches the group id given to newInstance. The
 * id travels in the fragment arguments, and onCreateView reads it back under the same "group_id"
 * key. The listener is a plain field that must be set with setOnTemplateSelectedListener. Tapping
 * a template passes the template, preview and url to that listener, if one is set, and then
 * dismisses the sheet.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.models.TemplateSelection;

import background.TemplateAdapter;
import background.TemplateGroupCache;
import templates.TemplateStore;

/** All templates of the selected group (TemplateSelection) in a grid; a tap hands the template on and closes. */
public class TemplatePreviewSheet extends BottomSheetDialogFragment {
    private TemplateAdapter.OnTemplateSelectedListener listener;

    public static TemplatePreviewSheet newInstance(String groupId) {
        TemplatePreviewSheet sheet = new TemplatePreviewSheet();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        sheet.setArguments(args);
        return sheet;
    }

    public void setOnTemplateSelectedListener(TemplateAdapter.OnTemplateSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(requireContext());
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        FrameTemplateGroup group = TemplateSelection.getInstance().getGroup();
        // When the selection holds no group or a different one, the grid is returned with no
        // adapter, so the sheet opens empty.
        if (group != null && group.getKey().equals(requireArguments().getString("group_id"))) {
            grid.setAdapter(TemplateAdapter.groupRow(requireActivity(), group, TemplateStore.getInstance(),
                    TemplateGroupCache.getInstance().getCutout(), null, (template, preview, url) -> {
                        // The listener is optional, but dismiss runs either way.
                        if (listener != null) listener.onTemplateSelected(template, preview, url);
                        dismiss();
                    }));
        }
        return grid;
    }
}
