/*
 * Fixed description of one recent tool: its key, icon and title resources, the ToolSession.Tool it
 * opens, and a tool type string. All fields are final and set once in the constructor.
 */
package com.talrovan.magiceraser.models;

import com.talrovan.magiceraser.utils.ToolSession;

/** A tool in the home screen's recent-tools row, stored by its key. */
public class FeatureEntry {
    private final String key;
    private final int iconRes;
    private final int titleRes;
    /**
     * The tool here and the toolType string are separate values; the constructor sets both.
     */
    private final ToolSession.Tool tool;
    private final String toolType;

    public FeatureEntry(String key, int iconRes, int titleRes, ToolSession.Tool tool, String toolType) {
        this.key = key;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.tool = tool;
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

    public String getToolType() {
        return toolType;
    }
}
