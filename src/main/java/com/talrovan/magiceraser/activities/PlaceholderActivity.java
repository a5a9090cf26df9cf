package com.talrovan.magiceraser.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The plainest screen for a target that the code starts but has no code of its own here:
 * it shows the photo it was given in extra "data".
 */
abstract class PlaceholderActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no layout file: the screen is this single view.
        ImageView photo = new ImageView(this);
        // Shows the whole photo with its aspect ratio kept.
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setImageURI(getIntent().getParcelableExtra("data"));
        setContentView(photo);
    }
}
