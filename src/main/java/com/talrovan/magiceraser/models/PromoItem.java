/*
 * Holds one promo row entry, which is either a placeholder with no data or a real filter with a
 * thumbnail and a premium flag.
 */
package com.talrovan.magiceraser.models;

/** An AI filter shown in the home screen's promo row; a placeholder stands in while the row loads. */
public class PromoItem {
    private final boolean placeholder;
    private final String filter;
    private final String thumbnailUrl;
    private final boolean premium;

    /**
     * A placeholder built here leaves filter and thumbnail null and premium false.
     */
    public PromoItem(boolean placeholder) {
        this(placeholder, null, null, false);
    }

    /**
     * A real item always has placeholder set to false.
     */
    public PromoItem(String filter, String thumbnailUrl, boolean premium) {
        this(false, filter, thumbnailUrl, premium);
    }

    /**
     * Both public constructors go through here, so every field is set in one place.
     */
    private PromoItem(boolean placeholder, String filter, String thumbnailUrl, boolean premium) {
        this.placeholder = placeholder;
        this.filter = filter;
        this.thumbnailUrl = thumbnailUrl;
        this.premium = premium;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public String getFilter() {
        return filter;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isPremium() {
        return premium;
    }
}
