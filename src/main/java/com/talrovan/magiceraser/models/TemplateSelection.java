package com.talrovan.magiceraser.models;

/** The template group chosen on the home screen, handed to the template section. */
public final class TemplateSelection {
    /**
     * One instance for the whole process. Access is not synchronized.
     */
    private static final TemplateSelection INSTANCE = new TemplateSelection();

    private FrameTemplateGroup group;

    private TemplateSelection() {
    }

    public static TemplateSelection getInstance() {
        return INSTANCE;
    }

    public void select(FrameTemplateGroup group) {
        this.group = group;
    }

    /**
     * null until select() is called.
     */
    public FrameTemplateGroup getGroup() {
        return group;
    }
}
