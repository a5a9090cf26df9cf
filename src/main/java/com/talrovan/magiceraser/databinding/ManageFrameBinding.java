/*
 * Inflates the manage_frame layout and looks up its dash rectangle, manage button and four edge
 * handles once. It keeps them as final fields so callers do not repeat findViewById.
 */
package com.talrovan.magiceraser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrovan.magiceraser.R;

/** View binding of res/layout/manage_frame.xml, written by hand in the form the build tools generate. */
public final class ManageFrameBinding {
    public final RelativeLayout root;
    public final View dashRect;
    public final View manageButton;
    public final View topHandle;
    public final View leftHandle;
    public final View bottomHandle;
    public final View rightHandle;

    private ManageFrameBinding(RelativeLayout root) {
        this.root = root;
        // findViewById returns null for an id missing from the layout, so each field can be null
        // if the XML changes.
        dashRect = root.findViewById(R.id.dash_rect);
        manageButton = root.findViewById(R.id.manage_button);
        topHandle = root.findViewById(R.id.top_handle);
        leftHandle = root.findViewById(R.id.left_handle);
        bottomHandle = root.findViewById(R.id.bottom_handle);
        rightHandle = root.findViewById(R.id.right_handle);
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public static ManageFrameBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the parent still supplies layout params, then adds the
        // view only when asked.
        View view = inflater.inflate(R.layout.manage_frame, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // The cast needs the layout's root element to be a RelativeLayout.
        return new ManageFrameBinding((RelativeLayout) view);
    }
}
