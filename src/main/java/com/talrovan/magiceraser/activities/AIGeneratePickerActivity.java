package com.talrovan.magiceraser.activities;

import android.os.Bundle;

import app.generate.AiGenerateFragment;

import com.talrovan.magiceraser.R;

/** AI Generate in pick mode: the generated image is handed back to the screen that started this one. */
public class AIGeneratePickerActivity extends AIGenerateHostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_generate_picker);
        // Only on a fresh start. After recreation, the fragment manager restores the fragment
        // under the same tag.
        if (savedInstanceState == null) {
            // commitNow adds the fragment at once, before the controls are bound.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ai_generate_container, AiGenerateFragment.newInstance(true), "ai_generate")
                    .commitNow();
        }
        bindGenerateControls();
    }
}
