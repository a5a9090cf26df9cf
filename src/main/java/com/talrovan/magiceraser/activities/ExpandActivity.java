package com.talrovan.magiceraser.activities;

/** Placeholder: The expand screen; not in this code base, so it only shows the photo it was given. */
public class ExpandActivity extends PlaceholderActivity {
}
