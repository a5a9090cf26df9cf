package com.talrovan.magiceraser.activities;

/** Placeholder: The enhance screen; not in this code base, so it only shows the photo it was given. */
public class EnhanceActivity extends PlaceholderActivity {
}
