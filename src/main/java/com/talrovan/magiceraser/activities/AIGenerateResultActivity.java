package com.talrovan.magiceraser.activities;

/** Placeholder: the generated-image result screen; not in this code base, so it only shows the image it was given. */
public class AIGenerateResultActivity extends PlaceholderActivity {
}
