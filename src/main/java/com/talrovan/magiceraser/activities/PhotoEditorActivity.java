package com.talrovan.magiceraser.activities;

/** Placeholder: The photo editor (also gets extras "edit_tool" and "frame_template_url"); not in this code base, so it only shows the photo it was given. */
public class PhotoEditorActivity extends PlaceholderActivity {
}
