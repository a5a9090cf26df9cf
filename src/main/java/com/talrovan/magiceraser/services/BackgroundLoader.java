package com.talrovan.magiceraser.services;

import android.content.Context;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.BackgroundGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The collage's background catalogue, in groups (one tab each). The catalogue (TemplateRepository) is one
 * flat list, so it comes back as one group; no group when it could not be had.
 */
public final class BackgroundLoader {
    public interface LoadCallback {
        void onLoaded(List<BackgroundGroup> groups);

        void onError(Exception e);
    }

    private BackgroundLoader() {
    }

    public static void load(Context context, LoadCallback callback) {
        // Read on the calling thread, so the callback needs no context of its own.
        String name = context.getString(R.string.collage_backgrounds_group);
        // An empty catalogue gives no group at all rather than an empty tab. The group holds its
        // own copy of the list.
        TemplateRepository.fetchTemplates(context, templates -> callback.onLoaded(templates.isEmpty()
                ? Collections.emptyList()
                : Collections.singletonList(new BackgroundGroup(name, new ArrayList<>(templates)))));
    }
}
