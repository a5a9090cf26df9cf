/*
 * Fixed description of one home-screen tool card, which ToolEntry extends with a tool type string.
 */
package com.talrovan.magiceraser.models;

import com.talrovan.magiceraser.utils.ToolSession;

/** A large tool card on the home screen: icon, title, NEW and PRO badges. */
public class ToolCard {
    /**
     * This is the tool the card stands for, set once in the constructor.
     */
    private final ToolSession.Tool tool;
    private final int iconRes;
    private final int titleRes;
    /**
     * Named isNew because the getter below uses the same name.
     */
    private final boolean isNew;
    private final boolean pro;

    /**
     * ToolEntry calls this constructor and passes along everything except its own extra fields.
     */
    public ToolCard(ToolSession.Tool tool, int iconRes, int titleRes, boolean isNew, boolean pro) {
        this.tool = tool;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.isNew = isNew;
        this.pro = pro;
    }

    public ToolSession.Tool getTool() {
        return tool;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isPro() {
        return pro;
    }
}
