package com.talrovan.magiceraser.models;

/** A generation model version: the name saved in the preferences and the label shown. */
public class Version {
    /**
     * name is the value stored in the preferences; label is only shown to the user.
     */
    private final String name;
    private final String label;

    public Version(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
