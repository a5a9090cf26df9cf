package com.talrovan.magiceraser.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovan.magiceraser.R;

/**
 * Stand-in for the billing service's purchase screen: no billing service runs here, so it only says so.
 * It never grants pro (ProStatus stays unpaid).
 */
public class BillingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.billing_not_available);
        setContentView(message);
    }
}
