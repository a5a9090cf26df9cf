package com.talrovan.magiceraser.models;

import com.talrovan.magiceraser.utils.ToolSession;

/** A tool in the home screen's feature grid: icon, title, NEW and PRO badges, and the editor tool it opens. */
public class ToolEntry extends ToolCard {
    /**
     * Kept only here; the other flags go to ToolCard, and this names the editor tool the entry
     * opens.
     */
    private final String toolType;

    public ToolEntry(ToolSession.Tool tool, int iconRes, int titleRes, boolean hot, boolean isNew, boolean pro,
                     String toolType) {
        super(tool, iconRes, titleRes, isNew, pro);
        this.toolType = toolType;
    }

    public String getToolType() {
        return toolType;
    }
}
