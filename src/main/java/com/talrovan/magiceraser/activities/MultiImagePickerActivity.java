package com.talrovan.magiceraser.activities;

/** Placeholder: The collage's multi-photo picker; not in this code base, so it only shows the photo it was given. */
public class MultiImagePickerActivity extends PlaceholderActivity {
}
