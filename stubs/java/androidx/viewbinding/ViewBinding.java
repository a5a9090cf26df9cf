package androidx.viewbinding;

import android.view.View;

/** Stand-in for androidx.databinding:viewbinding (not served by the registry), which colorpickerview's classes use. */
public interface ViewBinding {
    View getRoot();
}
