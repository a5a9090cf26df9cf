/*
 * Shows a bottom sheet that lists AI versions and lets the user pick one. The caller passes the
 * list through setVersions and a callback through setListener before the sheet is shown.
 * setVersions highlights the version whose name matches the one stored under "selected_version" in
 * the "app_pref" preferences. A tap stores that name, logs an analytics event and closes the
 * sheet. The chosen version reaches the listener only from onDismiss, so the caller hears about it
 * after the sheet has closed, and only if a row was tapped.
 */
package app.generate;

import adapters.VersionAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.Version;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class AiVersionSheet extends BottomSheetDialogFragment implements VersionAdapter.OnVersionClickListener {
    private List<Version> versions;
    private Version selectedVersion;
    private VersionAdapter versionAdapter;
    private OnVersionSelectedListener listener;
    private int selectedIndex = -1;

    /**
     * Returns "SDXL" both when nothing is stored and when the fragment has no context yet, for
     * example before it is attached.
     */
    private String getSavedVersion() {
        return getContext() != null ? 
            getContext().getSharedPreferences("app_pref", android.content.Context.MODE_PRIVATE)
                .getString("selected_version", "SDXL") : "SDXL";
    }

    /**
     * apply() writes in the background; with no context the choice is dropped without notice.
     */
    private void saveVersion(String version) {
        if (getContext() != null) {
            getContext().getSharedPreferences("app_pref", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("selected_version", version)
                .apply();
        }
    }

    public void setListener(OnVersionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * setVersions overwrites this when a stored name matches, so if both are called, the later
     * call decides the highlight.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Must run before onCreateView, because the adapter is built there from this list. Example:
     * with [A, SDXL, C] and nothing stored, the default "SDXL" gives index 1; if no name matches,
     * selectedIndex keeps its earlier value, which is -1 by default.
     */
    public void setVersions(List<Version> versions) {
        this.versions = versions;
        // Kiểm tra phiên bản đã lưu và chọn phiên bản tương ứng
        String savedVersion = getSavedVersion();
        for (int i = 0; i < versions.size(); i++) {
            if (versions.get(i).getName().equals(savedVersion)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onVersionClick(Version version) {
        selectedVersion = version;
        // indexOf relies on Version.equals and gives -1 when the version is not in the list.
        selectedIndex = versions.indexOf(version);
        versionAdapter.notifyDataSetChanged();
        // Lưu phiên bản đã chọn
        saveVersion(version.getName());
        // Log firebase event
        Bundle versionBundle = new Bundle();
        versionBundle.putString("version", version.getName());
        FirebaseAnalytics.getInstance(getContext()).logEvent("ai_generate_version_click", versionBundle);
        // The listener is not called here; onDismiss delivers selectedVersion once the sheet has
        // closed.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131493057, container, false);
        
        RecyclerView rvVersions = view.findViewById(R.id.rv_versions);
        
        // Setup versions RecyclerView với LinearLayoutManager thường
        rvVersions.setLayoutManager(new LinearLayoutManager(getContext()));
        versionAdapter = new VersionAdapter(versions, this);
        // The highlight is taken from selectedIndex at the time the view is created.
        versionAdapter.setSelectedPosition(selectedIndex);
        rvVersions.setAdapter(versionAdapter);
        // Recreated by the system without its list and listener: close instead of showing an empty sheet
        if (versions == null) dismissAllowingStateLoss();
        
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A swipe or an outside tap without a row tap leaves selectedVersion null, so the listener
        // is not called.
        if (listener != null && selectedVersion != null) {
            listener.onVersionSelected(selectedVersion);
        }
    }

    public interface OnVersionSelectedListener {
        void onVersionSelected(Version version);
    }
}
