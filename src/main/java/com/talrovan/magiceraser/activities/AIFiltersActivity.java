package com.talrovan.magiceraser.activities;

/** Placeholder: The AI filters screen (also gets extra "filter"); not in this code base, so it only shows the photo it was given. */
public class AIFiltersActivity extends PlaceholderActivity {
}
