package com.talrovan.magiceraser.utils;

import java.util.Map;

/** The tool the user chose on the home screen, and its parameters, kept while the photo is picked. */
public final class ToolSession {
    public enum Tool { NONE, REMOVE, ENHANCE, BACKGROUND, AI_FILTERS, AI_FILL, EXPAND, AI_GENERATE, COLLAGE, EDIT_BASIC, DESIGN }

    private static final ToolSession INSTANCE = new ToolSession();

    /**
     * There is one shared session per process. The tool starts as NONE and params as null until
     * set, and the map is kept as passed, not copied.
     */
    private Tool tool = Tool.NONE;
    private Map<String, String> params;

    private ToolSession() {
    }

    public static ToolSession getInstance() {
        return INSTANCE;
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
