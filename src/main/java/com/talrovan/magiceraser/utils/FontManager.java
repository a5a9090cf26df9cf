/*
 * Keeps one process-wide catalogue of FontEntry records, fetched over the shared Volley queue and
 * parsed with Jackson. loadMetadata hits the network until one load succeeds, and after that
 * answers from memory with a copy. Listeners registered under metadataKey() run after each
 * successful load. The look-ups scan the loaded entries and return null before a load or when
 * nothing matches.
 */
package com.talrovan.magiceraser.utils;

import com.android.volley.toolbox.JsonArrayRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovan.magiceraser.models.FontEntry;
import com.talrovan.magiceraser.services.NetworkQueueManager;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The font catalogue: loads the list of font sets once from the asset host and answers look-ups in it;
 * a font file counts as downloaded once the font cache holds it.
 */
public final class FontManager {
    public interface MetadataCallback {
        void onSuccess(List<FontEntry> entries);

        void onError(Exception e);
    }

    private static final String CATALOGUE_URL = "https://assets.example/fonts/fonts.json";
    /**
     * The map compares keys with equals, so any empty List passed to addChangeListener shares this
     * key's listeners.
     */
    private static final List METADATA_KEY = new ArrayList();
    private static FontManager instance;

    private final List<FontEntry> entries = new ArrayList<>();
    private final Map<List, List<Runnable>> listeners = new HashMap<>();
    /**
     * Set only after a successful parse, so calls made before the first response each queue their
     * own request.
     */
    private boolean loaded;

    public static synchronized FontManager getInstance() {
        if (instance == null) instance = new FontManager();
        return instance;
    }

    public static List metadataKey() {
        return METADATA_KEY;
    }

    public void loadMetadata(MetadataCallback callback) {
        if (loaded) {
            // A copy, so callers cannot change the cached entries.
            callback.onSuccess(new ArrayList<>(entries));
            return;
        }
        NetworkQueueManager.getInstance().add(new JsonArrayRequest(CATALOGUE_URL, json -> {
            try {
                // The list is cleared before parse runs, so a parse failure leaves it empty with
                // loaded still false.
                entries.clear();
                entries.addAll(parse(json));
                loaded = true;
                callback.onSuccess(new ArrayList<>(entries));
                notifyChanged(METADATA_KEY);
            } catch (Exception e) {
                callback.onError(e);
            }
        }, callback::onError));
    }

    public void addChangeListener(List key, Runnable listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    private void notifyChanged(List key) {
        for (Runnable r : listeners.getOrDefault(key, Collections.emptyList())) r.run();
    }

    /** The cached font file of the entry with this cache key, or null when it is not downloaded. */
    public File findCached(String cacheKey) {
        for (FontEntry e : entries) {
            // An entry with a matching key but no regular URL is skipped, and the search goes on
            // to later entries.
            if (cacheKey != null && cacheKey.equals(e.getCacheKey()) && e.getRegularUrl() != null) {
                // The file name is the regular URL's String.hashCode in hex plus ".ttf". A hash of
                // 305419896 gives "12345678.ttf", and -1 gives "ffffffff.ttf".
                File f = new File(new File(AppContext.get().getCacheDir(), "fonts"),
                        Integer.toHexString(e.getRegularUrl().hashCode()) + ".ttf");
                return f.isFile() ? f : null;
            }
        }
        return null;
    }

    public FontEntry findFontSetByName(String setName) {
        // setName must not be null.
        for (FontEntry e : entries) if (setName.equals(e.getFontSetName())) return e;
        return null;
    }

    /** The entry of a font by its name, else the one whose file is the given URL. */
    public FontEntry resolveEntry(String fontName, String legacyUrl) {
        // Name and URL are tested together for each entry, so an earlier entry that matches by URL
        // wins over a later one that matches by name.
        for (FontEntry e : entries) {
            if (fontName != null && fontName.equals(e.getFontName())) return e;
            if (legacyUrl != null && (legacyUrl.equals(e.getRegularUrl()) || legacyUrl.equals(e.getBoldUrl())
                    || legacyUrl.equals(e.getItalicUrl()) || legacyUrl.equals(e.getBoldItalicUrl()))) return e;
        }
        return null;
    }

    private static List<FontEntry> parse(JSONArray json) throws Exception {
        // Jackson maps each array element to a FontEntry, going through the JSON text.
        return new ArrayList<>(java.util.Arrays.asList(new ObjectMapper().readValue(json.toString(), FontEntry[].class)));
    }
}
