/*
 * Inflates a fixed header layout into itself and exposes its title, Done, Restore and toggle
 * controls through setters and getters, so a panel can configure its header without knowing the
 * layout ids.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovan.magiceraser.R;

/** The header of an editor panel: title, and optional Restore, on/off toggle and Done. */
public class BGEditPanelHeaderView extends LinearLayout {
    private final TextView titleView;
    private final TextView doneView;
    private final View restoreView;
    private final CompoundButton toggle;

    public BGEditPanelHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first: the lookups below find the children it attaches, and the
        // final fields are then set once.
        LayoutInflater.from(context).inflate(R.layout.view_bg_edit_panel_header, this, true);
        titleView = findViewById(R.id.tv_header_title);
        doneView = findViewById(R.id.tv_header_done);
        restoreView = findViewById(R.id.btn_header_restore);
        toggle = findViewById(R.id.sw_header_toggle);
    }

    public void setTitle(String title) { titleView.setText(title); }
    public TextView getTitleView() { return titleView; }
    public TextView getDoneView() { return doneView; }
    public View getRestoreView() { return restoreView; }
    /**
     * GONE, unlike INVISIBLE, also frees the space the control took in the row.
     */
    public void setDoneVisible(boolean visible) { doneView.setVisibility(visible ? VISIBLE : GONE); }
    public void setOnDoneClickListener(View.OnClickListener l) { doneView.setOnClickListener(l); }
    public void setRestoreVisible(boolean visible) { restoreView.setVisibility(visible ? VISIBLE : GONE); }
    public void setOnRestoreClickListener(View.OnClickListener l) { restoreView.setOnClickListener(l); }
    public void setToggleVisible(boolean visible) { toggle.setVisibility(visible ? VISIBLE : GONE); }
    public void setOnToggleChanged(CompoundButton.OnCheckedChangeListener l) { toggle.setOnCheckedChangeListener(l); }
    /**
     * A CompoundButton calls its change listener when setChecked changes the state, so set the
     * initial state before setOnToggleChanged unless the listener should run.
     */
    public void setToggleChecked(boolean checked) { toggle.setChecked(checked); }
}
