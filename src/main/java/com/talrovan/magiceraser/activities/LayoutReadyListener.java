package com.talrovan.magiceraser.activities;

import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final BGHomeActivity activity;

    LayoutReadyListener(BGHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (!activity.isActivityAlive() || activity.canvasCard.getMeasuredHeight() <= 0) {
            return;
        }

        activity.canvasCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.drawCanvasIfReady();
    }
}
