/*
 * Pairs a tab title with the backgrounds shown under it; BackgroundLoader builds one from the flat
 * catalogue.
 */
package com.talrovan.magiceraser.models;

import java.util.List;

/** A named group (one tab) of catalogue backgrounds. */
public class BackgroundGroup {
    private final String name;
    /**
     * The list is stored as passed, not copied.
     */
    private final List<BackgroundItem> items;

    public BackgroundGroup(String name, List<BackgroundItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<BackgroundItem> getItems() {
        return items;
    }
}
