/*
 * Has no layout. onCreate opens the system multi-image picker, and the callback hands the picked
 * Uris to CollageEditorActivity. The screen then finishes, so back from the editor does not return
 * here.
 */
package com.talrovan.magiceraser.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** The collage's photo picker: several photos from the system picker go to the collage editor. */
public class MultiImagePickerActivity extends AppCompatActivity {
    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, when the registered callback still receives the pending
        // result.
        if (savedInstanceState == null) {
            picker.launch("image/*");
        }
    }

    private void onPicked(List<Uri> uris) {
        // An empty list means nothing was picked, and the screen just closes.
        if (!uris.isEmpty()) {
            Intent intent = new Intent(this, CollageEditorActivity.class);
            // The extra needs an ArrayList, so the list is copied into one.
            intent.putParcelableArrayListExtra(CollageEditorActivity.EXTRA_PHOTOS, new ArrayList<>(uris));
            startActivity(intent);
        }
        finish();
    }
}
