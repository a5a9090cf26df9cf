/*
 * Waits until the preview card has been measured with a positive height, then unregisters itself
 * and asks the activity to render the preview.
 */
package com.talrovan.magiceraser.activities;

import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final BackgroundHomeActivity activity;

    LayoutReadyListener(BackgroundHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Passes where the activity is gone or the card has no height yet return early and keep
        // the listener registered, so a later layout pass retries.
        if (!activity.isActivityAlive() || activity.previewCard.getMeasuredHeight() <= 0) {
            return;
        }

        // Unregistering first stops later layout passes from rendering again.
        activity.previewCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.renderPreview();
    }
}
