package com.talrovan.magiceraser.activities;

/** Placeholder: The AI fill screen; not in this code base, so it only shows the photo it was given. */
public class AIFillActivity extends PlaceholderActivity {
}
