package com.talrovan.magiceraser.models;

/** One AI style of the styles catalogue: the key sent to the server, its name and thumbnail. */
public class AiStyle {
    private final String key;
    private final String name;
    private final String thumbUrl;

    public AiStyle(String key, String name, String thumbUrl) {
        this.key = key;
        this.name = name;
        this.thumbUrl = thumbUrl;
    }

    /**
     * Returns the key sent to the server, not the display name.
     */
    public String getValue() {
        return key;
    }

    public String getName() {
        return name;
    }
}
