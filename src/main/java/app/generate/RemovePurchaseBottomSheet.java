package app.generate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrovan.magiceraser.R;

/**
 * Tells that pro quality needs a subscription. No billing service is reachable here, so the sheet only
 * explains and closes; the subscription state (ProStatus) is not changed by it.
 */
public class RemovePurchaseBottomSheet extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.sheet_remove_purchase, container, false);
        // Close only dismisses the sheet. No purchase starts.
        view.findViewById(R.id.tv_purchase_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
