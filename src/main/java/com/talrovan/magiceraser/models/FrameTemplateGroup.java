/*
 * Holds one collection of the frames catalogue: its key, title, tags and templates. The lists are
 * kept exactly as the constructor received them.
 */
package com.talrovan.magiceraser.models;

import java.util.List;

/** A collection of the frames catalogue: its key (collection id), title, tags and templates. */
public class FrameTemplateGroup {
    private final String key;
    private final String title;
    private final List<String> tags;
    private final List<FrameTemplate> templates;

    public FrameTemplateGroup(String key, String title, List<String> tags, List<FrameTemplate> templates) {
        this.key = key;
        this.title = title;
        this.tags = tags;
        this.templates = templates;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<FrameTemplate> getTemplates() {
        return templates;
    }

    /**
     * The count comes straight from the templates list, so a group built with null templates
     * throws here.
     */
    public int getTemplateCount() {
        return templates.size();
    }
}
