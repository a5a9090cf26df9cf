package com.talrovan.magiceraser.activities;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.generate.AiGenerateFragment;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.AppPreferences;

/**
 * The parts that AiGenerateFragment (tag "ai_generate") expects of the activity that hosts it: the count of free
 * generations left and a Generate button (layout ai_generate_controls), the button held while a generation runs.
 */
public abstract class AIGenerateHostActivity extends AppCompatActivity implements AiGenerateFragment.LoadingListener {

    /** Wires the content view's Generate button to the hosted fragment and shows the count. */
    protected void bindGenerateControls() {
        // The fragment is looked up at tap time under tag "ai_generate". The host must have added
        // it under that tag before the button can be used.
        findViewById(R.id.btn_generate).setOnClickListener(v ->
                ((AiGenerateFragment) getSupportFragmentManager().findFragmentByTag("ai_generate")).onGenerateClick());
        updateRewardCount();
    }

    /** Shows how many free generations are left. */
    public void updateRewardCount() {
        ((TextView) findViewById(R.id.tv_reward_count)).setText(
                getString(R.string.ai_generate_free_left, AppPreferences.getInstance().getAiGenerateRewardRemaining()));
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The button stays off while the fragment reports a generation running.
        findViewById(R.id.btn_generate).setEnabled(!isLoading);
    }
}
