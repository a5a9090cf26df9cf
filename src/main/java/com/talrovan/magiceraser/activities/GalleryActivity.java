/*
 * Has no layout of its own. The picker is registered when the activity is constructed and launched
 * from onCreate, and its callback sets the result and closes the screen.
 */
package com.talrovan.magiceraser.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/** Picks one image from the device and returns its Uri in extra "data" (RESULT_OK), or cancels. */
public class GalleryActivity extends AppCompatActivity {
    /**
     * Registration has to happen before the activity starts, which is why it is done in the field
     * initialiser.
     */
    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is launched only on first creation. After recreation, the pending result
        // still reaches the registered callback, and launching again would open a second picker.
        if (savedInstanceState == null) {
            picker.launch("image/*");
        }
    }

    private void onPicked(Uri uri) {
        if (uri != null) {
            setResult(RESULT_OK, new Intent().putExtra("data", uri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
