package com.talrovan.magiceraser.models;

import java.util.List;

/** A group of promo items as the promo server lists them. */
public class PromoGroup {
    private final List<PromoItem> items;

    /**
     * The list is kept as given and shared with the caller.
     */
    public PromoGroup(List<PromoItem> items) {
        this.items = items;
    }

    public List<PromoItem> getItems() {
        return items;
    }
}
