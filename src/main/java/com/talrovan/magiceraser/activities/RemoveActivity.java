package com.talrovan.magiceraser.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.generate.RemoveFragment;

import com.talrovan.magiceraser.R;

/** Hosts RemoveFragment for the photo given in extra "data"; its layout holds the Next button and the overlay. */
public class RemoveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove);
        findViewById(R.id.iv_remove_back).setOnClickListener(v -> finish());
        // Only on the first creation: after recreation the fragment manager restores the fragment,
        // and replacing it again would reload it.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getParcelableExtra("data");
            // commitNow puts the fragment in place before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_remove_container, RemoveFragment.newInstance(uri))
                    .commitNow();
        }
    }
}
