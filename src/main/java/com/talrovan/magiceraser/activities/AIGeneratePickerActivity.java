package com.talrovan.magiceraser.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.generate.AiGenerateFragment;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.AppPreferences;

/** AI Generate in pick mode: the generated image is handed back to the screen that started this one. */
public class AIGeneratePickerActivity extends AppCompatActivity {
    private TextView rewardCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_generate_picker);
        rewardCount = findViewById(R.id.tv_reward_count);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ai_generate_container, AiGenerateFragment.newInstance(true), "ai_generate")
                    .commitNow();
        }
        findViewById(R.id.btn_generate).setOnClickListener(v ->
                ((AiGenerateFragment) getSupportFragmentManager().findFragmentByTag("ai_generate")).onGenerateClick());
        updateRewardCount();
    }

    /** Shows how many free generations are left. */
    public void updateRewardCount() {
        rewardCount.setText(getString(R.string.ai_generate_free_left, AppPreferences.getInstance().getAiGenerateRewardRemaining()));
    }
}
