package com.talrovan.magiceraser.models;

import com.talrovan.magiceraser.utils.ToolSession;

/** A tool in the home screen's feature grid: icon, title, NEW and PRO badges, and the editor tool it opens. */
public class ToolEntry {
    private final ToolSession.Tool tool;
    private final int iconRes;
    private final int titleRes;
    private final boolean isNew;
    private final boolean pro;
    private final String toolType;

    public ToolEntry(ToolSession.Tool tool, int iconRes, int titleRes, boolean hot, boolean isNew, boolean pro,
                     String toolType) {
        this.tool = tool;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.isNew = isNew;
        this.pro = pro;
        this.toolType = toolType;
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

    public String getToolType() {
        return toolType;
    }
}
