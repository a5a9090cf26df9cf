/*
 * Collects the generation settings through setters, and Serializable lets the object travel
 * between screens. toQueryMap turns the settings into request query parameters.
 */
package com.talrovan.magiceraser.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What to generate: sent as the query of imagen_v1, and handed to the result screen. */
public class GenerateParams implements Serializable {
    /**
     * Each field starts as an empty string, so a setting that is never set is sent empty rather
     * than null.
     */
    private String prompt = "";
    private String style = "";
    private String resolution = "";
    private String advancedSummary = "";
    private String version = "";

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setAdvancedSummary(String advancedSummary) {
        this.advancedSummary = advancedSummary;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A LinkedHashMap keeps insertion order, so the keys always come out as prompt, style,
     * resolution, advanced, version.
     */
    public Map<String, String> toQueryMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("prompt", prompt);
        map.put("style", style);
        map.put("resolution", resolution);
        // The advanced summary goes out under the shorter key "advanced".
        map.put("advanced", advancedSummary);
        map.put("version", version);
        return map;
    }
}
