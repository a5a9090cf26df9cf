package com.talrovan.magiceraser.models;

/** The id the server gave an uploaded image. */
public class TaskId {
    private final String id;

    /**
     * The id is stored as given, with no check for null or empty.
     */
    public TaskId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
