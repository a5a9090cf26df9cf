package com.talrovan.magiceraser.models;

/** One frame/effect template of the frames catalogue; its metadata URL names the template JSON. */
public class FrameTemplate {
    private final String id;
    private final String name;
    private final String metadataUrl;
    private final String thumbnailUrl;
    private final boolean isPro;
    private final int canvasWidth;
    private final int canvasHeight;

    /**
     * Nothing here checks the canvas size or reads the pro flag.
     */
    public FrameTemplate(String id, String name, String metadataUrl, String thumbnailUrl,
                         boolean isPro, int canvasWidth, int canvasHeight) {
        this.id = id;
        this.name = name;
        this.metadataUrl = metadataUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.isPro = isPro;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** The template's URL (its metadata JSON); HomeFragment reads it under this name. */
    public String getUrl() {
        return metadataUrl;
    }
}
