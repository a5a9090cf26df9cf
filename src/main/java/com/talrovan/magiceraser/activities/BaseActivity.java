package com.talrovan.magiceraser.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The app's base activity. */
public abstract class BaseActivity extends AppCompatActivity {
}
