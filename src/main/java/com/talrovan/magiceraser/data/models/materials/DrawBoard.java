/*
 * Holds a sized board of materials that round-trips through Jackson JSON. fromJson parses text
 * with unknown properties ignored, then rewrites relative image and legacy font URLs against the
 * board's base asset URL; toJsonTemplate writes indented JSON back out. Only type, base asset URL,
 * width, height and the material list are written, while logical size, tag, resize key, remote
 * template id and the remote asset map live only in memory. clone copies that in-memory state too
 * and deep-copies each remote asset, but equals and hashCode look only at width, height and
 * materials.
 */
package com.talrovan.magiceraser.data.models.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;
import com.talrovan.magiceraser.data.models.sources.image.NetworkImageSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DrawBoard: container chính cho template tổng hợp.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "type", "baseAssetUrl", "width", "height", "materials"
})
public class DrawBoard implements Cloneable {
    private String type = "drawboard";
    private String baseAssetUrl = "https://media.example/";
    private int width;
    private int height;
    // Final and handed out live by getMaterials, so callers and the add, clear and remove methods
    // all change this same list; its order is the order written to JSON.
    private final List<MaterialBase> materials = new ArrayList<>();
    
    // --- Logical layout dimensions ---
    @JsonIgnore
    private int logicalWidth;
    @JsonIgnore
    private int logicalHeight;

    // --- Remote asset mapping ---
    @JsonIgnore
    private Map<String, RemoteAsset> remoteAssets;

    // --- Remote template identifier ---
    @JsonIgnore
    private String remoteTemplateId;
    
    public DrawBoard() {}

    public DrawBoard(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    // Each call builds its own ObjectMapper. URL resolution runs right after parsing so materials
    // hold resolved URLs before any caller sees them; boards built with the constructors get no
    // resolution unless resolveAllUrls is called.
    public static DrawBoard fromJson(String jsonString) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DrawBoard drawBoard = mapper.readValue(jsonString, DrawBoard.class);
        drawBoard.resolveAllUrls();
        return drawBoard;
    }

    public void addItem(MaterialBase item) {
        materials.add(item);
    }

    // Despite the name, this removes every material of any kind, not just images.
    public void clearAllImages() {
        materials.clear();
    }

    @Override
    public DrawBoard clone() {
        // Width and height go through the constructor and the other in-memory fields are copied
        // one by one below, so a newly added field must also be copied here or clones will lose
        // it.
        DrawBoard cloned = new DrawBoard(this.width, this.height);
        cloned.baseAssetUrl = this.baseAssetUrl;
        cloned.tagId = this.tagId;
        cloned.resizeKey = this.resizeKey;
        cloned.logicalWidth = this.logicalWidth;
        cloned.logicalHeight = this.logicalHeight;
        cloned.remoteTemplateId = this.remoteTemplateId;
        if (this.remoteAssets != null) {
            // A fresh LinkedHashMap keeps the original insertion order, and adding or removing
            // entries on the clone does not touch this board's map.
            Map<String, RemoteAsset> clonedAssets = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, RemoteAsset> en : this.remoteAssets.entrySet()) {
                clonedAssets.put(en.getKey(), en.getValue().clone());
            }
            cloned.remoteAssets = clonedAssets;
        }
        for (MaterialBase item : this.materials) {
            // Each material's own clone decides how deep this copy goes; the cast is needed
            // because clone is typed more loosely than MaterialBase.
            cloned.addItem((MaterialBase) item.clone());
        }
        return cloned;
    }
    
    /**
     * Resolves relative NetworkImageSource URLs and relative legacy font URLs
     * against this board's baseAssetUrl.
     */
    public void resolveAllUrls() {
        // Materials that are neither ImageMaterial nor BaseTextMaterial, such as GradientMaterial,
        // pass through unchanged.
        for (MaterialBase item : materials) {
            if (item instanceof ImageMaterial) {
                ImageMaterial imgMat = (ImageMaterial) item;
                if (imgMat.getSource() instanceof NetworkImageSource) {
                    NetworkImageSource src = (NetworkImageSource) imgMat.getSource();
                    src.resolveUrl(this.baseAssetUrl);
                    // The source's resolved URL is mirrored onto the material, and any failure in
                    // that copy is swallowed so one bad item does not stop the loop.
                    try { imgMat.setImageUrl(src.getUrl()); } catch (Throwable ignored) {}
                }
            } else if (item instanceof BaseTextMaterial) {
                BaseTextMaterial textMat = (BaseTextMaterial) item;
                com.talrovan.magiceraser.data.models.sources.font.FontSource fontSrc = textMat.getFontSource();
                if (fontSrc instanceof com.talrovan.magiceraser.data.models.sources.font.FontSetSource) {
                    com.talrovan.magiceraser.data.models.sources.font.FontSetSource fSetSrc =
                            (com.talrovan.magiceraser.data.models.sources.font.FontSetSource) fontSrc;
                    String legacyUrl = fSetSrc.getLegacyFontUrl();
                    // Only values without an http or https prefix are joined, by plain
                    // concatenation with no slash added: with a base ending in a slash,
                    // fonts/a.ttf becomes that base followed by fonts/a.ttf. When the base itself
                    // starts with http or https, the result counts as absolute, so a second pass
                    // does not prefix it again.
                    if (legacyUrl != null && !legacyUrl.startsWith("http://") && !legacyUrl.startsWith("https://")) {
                        fSetSrc.setLegacyFontUrl(this.baseAssetUrl + legacyUrl);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrawBoard drawBoard = (DrawBoard) o;
        // Logical size, ids and remote assets are not compared, so boards differing only in those
        // are equal; hashCode uses the same three fields to stay consistent.
        return width == drawBoard.width &&
               height == drawBoard.height &&
               materials.equals(drawBoard.materials);
    }

    // Getters
    public String getBaseAssetUrl() { return baseAssetUrl; }
    public int getHeight() { return height; }
    public int getLogicalHeight() { return logicalHeight; }
    public int getLogicalWidth() { return logicalWidth; }
    public List<MaterialBase> getMaterials() { return materials; }
    @JsonIgnore
    public Map<String, RemoteAsset> getRemoteAssets() { return remoteAssets; }
    @JsonIgnore
    public String getRemoteTemplateId() { return remoteTemplateId; }
    public String getResizeKey() { return resizeKey; }
    public String getTagId() { return tagId; }
    public String getType() { return type; }
    public int getWidth() { return width; }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, materials);
    }

    public boolean removeMaterial(MaterialBase item) {
        return materials.remove(item);
    }

    // Setters
    public void setBaseAssetUrl(String url) { this.baseAssetUrl = url; }
    public void setLogicalHeight(int h) { this.logicalHeight = h; }
    public void setLogicalWidth(int w) { this.logicalWidth = w; }
    // The map is stored as given, not copied, so later changes the caller makes to it show up in
    // this board.
    public void setRemoteAssets(Map<String, RemoteAsset> map) { this.remoteAssets = map; }
    public void setRemoteTemplateId(String id) { this.remoteTemplateId = id; }
    // Stores into resizeKey, which is read back through getResizeKey.
    public void setResId(String id) { this.resizeKey = id; }
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public void setTagId(String id) { this.tagId = id; }

    @JsonIgnore
    private String tagId;

    @JsonIgnore
    private String resizeKey;

    public String toJsonTemplate() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Null fields are left out, matching the class-level inclusion rule; fields marked
        // JsonIgnore are skipped regardless.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        return mapper.writeValueAsString(this);
    }

    /**
     * Represents a remote asset mapping.
     */
    public static class RemoteAsset implements Cloneable {
        public final String assetId;
                public int width;
        public int height;
        public String url;

        public String previewUrl;
        public RemoteAsset(String assetId, String url, String previewUrl, int width, int height) {
            this.assetId = assetId;
            this.url = url;
            this.previewUrl = previewUrl;
            this.width = width;
            this.height = height;
        }

        @Override
        public RemoteAsset clone() {
            try {
                // Field-by-field copy; every field is a String or an int, so the clone shares no
                // mutable state with the original.
                return (RemoteAsset) super.clone();
            } catch (CloneNotSupportedException e) {
                return new RemoteAsset(assetId, url, previewUrl, width, height);
            }
        }
    }
}
