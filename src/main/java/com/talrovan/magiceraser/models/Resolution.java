/*
 * Describes one selectable output size: an icon resource, a display label, the value sent to the
 * server, and a pro flag.
 */
package com.talrovan.magiceraser.models;

/** An output size offered for generation; pro sizes need a subscription. */
public class Resolution {
    private final int iconRes;
    private final String label;
    /**
     * The value is what gets sent, while the label is only for display.
     */
    private final String value;
    private final boolean pro;

    public Resolution(int iconRes, String label, String value, boolean pro) {
        this.iconRes = iconRes;
        this.label = label;
        this.value = value;
        this.pro = pro;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isPro() {
        return pro;
    }
}
