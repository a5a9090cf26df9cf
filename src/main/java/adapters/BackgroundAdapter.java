/*
 * Binds background items to the shared thumbnail grid. The base class loads each item's thumbnail
 * url and tracks the highlighted cell, and a tap forwards the item to the pick listener.
 */
package adapters;

import com.talrovan.magiceraser.models.BackgroundItem;

import java.util.List;

import listeners.OnBackgroundPickListener;

/** The thumbnails of one catalogue group; a tap picks the background. */
public class BackgroundAdapter extends ThumbnailAdapter<BackgroundItem> {
    private final OnBackgroundPickListener listener;

    public BackgroundAdapter(OnBackgroundPickListener listener, List<BackgroundItem> items) {
        super(items);
        this.listener = listener;
    }

    @Override
    Object thumbnailOf(BackgroundItem item) {
        // The url goes to Glide unchanged through the base class's thumbnailOf contract.
        return item.getThumbUrl();
    }

    @Override
    void onPicked(BackgroundItem item) {
        listener.onBackgroundPicked(item);
    }
}
