package com.talrovan.magiceraser.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovan.magiceraser.R;

/** The launcher: hosts the home screen in its fragment container. */
public class HomeActivity extends AppCompatActivity {
    private int contentTopInset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.fragment_container).setOnApplyWindowInsetsListener((v, insets) -> {
            contentTopInset = insets.getSystemWindowInsetTop();
            return insets;
        });
    }

    /** Top inset that the hosted fragments keep clear of. */
    public int getContentTopInset() {
        return contentTopInset;
    }

    /** Called by the generate screens after a reward or a generation changed the remaining count. */
    public void updateRewardCount() {
    }
}
