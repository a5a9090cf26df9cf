package com.talrovan.magiceraser.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovan.magiceraser.R;

/** The help screen of the old remove screen: how to mark and remove an object. */
public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is one text view with the tutorial text.
        TextView text = new TextView(this);
        text.setText(R.string.tools_tutorial_text);
        setContentView(text);
    }
}
