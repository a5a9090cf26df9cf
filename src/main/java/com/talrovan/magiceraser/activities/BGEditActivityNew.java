package com.talrovan.magiceraser.activities;

/** Placeholder: The background editor (gets the template and canvas extras); not in this code base, so it only shows the photo it was given. */
public class BGEditActivityNew extends PlaceholderActivity {
}
