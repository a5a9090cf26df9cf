package com.talrovan.magiceraser.data.models.sources.font;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrovan.magiceraser.utils.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Objects;

/**
 * A downloadable font of a named font set, in one style (regular, bold, italic, bold_italic).
 * The font file is the one {@link #getLegacyFontUrl()} points to: a local path or file:// URL is read in place,
 * an http(s) URL is downloaded once into the app's cache.
 */
public class FontSetSource extends FontSource {

    /**
     * Both methods are posted to the main looper, so implementations may touch views directly.
     */
    public interface TypefaceCallback {
        void onTypefaceLoaded(@Nullable Typeface typeface);

        void onTypefaceLoadFailed(@NonNull Exception error);
    }

    private String fontSetName;
    private String fontStyle;
    private String legacyFontUrl;
    /**
     * Volatile because the worker thread in loadTypefaceAsync writes it while other threads read
     * it.
     */
    private transient volatile Typeface typeface;

    /**
     * Package-private no-argument constructor, left for Jackson, which fills the fields directly.
     */
    FontSetSource() {}

    public FontSetSource(String fontSetName, String fontName, String fontStyle) {
        this.fontSetName = fontSetName;
        this.fontName = fontName;
        this.fontStyle = fontStyle;
    }

    public String getFontSetName() { return fontSetName; }

    public String getFontStyle() { return fontStyle; }

    public void setFontStyle(String fontStyle) {
        // Setting a different style clears the cache, so the next getTypeface or load reads the
        // file again. Setting the same style keeps the cached typeface.
        if (!Objects.equals(this.fontStyle, fontStyle)) typeface = null;
        this.fontStyle = fontStyle;
    }

    public String getLegacyFontUrl() { return legacyFontUrl; }

    public void setLegacyFontUrl(String url) {
        // A new URL clears the cached typeface because it may point to another file. Setting the
        // same URL keeps it.
        if (!Objects.equals(legacyFontUrl, url)) typeface = null;
        this.legacyFontUrl = url;
    }

    /** The loaded typeface; a font file already on the device is read here, a remote one needs loadTypefaceAsync. */
    @Override
    public Typeface getTypeface() {
        // Loads lazily only for an existing local file. For a remote URL this returns null until
        // load() has stored a typeface.
        if (typeface == null) {
            File local = localFile();
            if (local != null && local.isFile()) typeface = Typeface.createFromFile(local);
        }
        return typeface;
    }

    /** Loads the font file on a worker thread and reports on the main thread. */
    public void loadTypefaceAsync(TypefaceCallback callback) {
        // The Handler is bound to the main looper, so results reach the main thread whichever
        // thread called this method.
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, and concurrent calls for the same font may each run
        // load().
        new Thread(() -> {
            try {
                Typeface loaded = load();
                main.post(() -> callback.onTypefaceLoaded(loaded));
            } catch (Exception e) {
                // Any exception from load() goes to onTypefaceLoadFailed, including IOExceptions
                // and errors from creating the typeface.
                main.post(() -> callback.onTypefaceLoadFailed(e));
            }
        }, "font-load").start();
    }

    private Typeface load() throws IOException {
        // Reuses a cached or local typeface, so a local font never needs the network.
        Typeface cached = getTypeface();
        if (cached != null) return cached;
        // Anything not starting with "http" fails here, which also covers "https". For example, a
        // null URL or a path such as "/x.ttf" whose file does not exist throws an IOException.
        if (legacyFontUrl == null || !legacyFontUrl.startsWith("http")) {
            throw new IOException("no font file for " + fontSetName + "/" + fontName + " (" + legacyFontUrl + ")");
        }
        File dir = new File(AppContext.get().getCacheDir(), "fonts");
        // The cache name is the URL's String.hashCode in hex plus ".ttf". The same URL therefore
        // maps to the same file across instances and app runs.
        File file = new File(dir, Integer.toHexString(legacyFontUrl.hashCode()) + ".ttf");
        // An existing cached file skips the download entirely.
        if (!file.isFile()) {
            dir.mkdirs();
            // Bytes go to a ".part" file first and are renamed only after the streams close. An
            // interrupted download therefore never leaves a file at the final name that the isFile
            // check would accept.
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = new URL(legacyFontUrl).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // A failed rename leaves the ".part" file behind and throws an IOException.
            if (!part.renameTo(file)) throw new IOException("cannot store " + file);
        }
        // Stores the result so later getTypeface calls return it without reading the file again.
        typeface = Typeface.createFromFile(file);
        return typeface;
    }

    private File localFile() {
        if (legacyFontUrl == null) return null;
        if (legacyFontUrl.startsWith("file://")) return new File(legacyFontUrl.substring(7));
        // Only absolute paths count as local. Relative names and http URLs return null.
        return legacyFontUrl.startsWith("/") ? new File(legacyFontUrl) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FontSetSource)) return false;
        FontSetSource that = (FontSetSource) o;
        return Objects.equals(fontSetName, that.fontSetName) && Objects.equals(fontName, that.fontName)
                && Objects.equals(fontStyle, that.fontStyle) && Objects.equals(legacyFontUrl, that.legacyFontUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontSetName, fontName, fontStyle, legacyFontUrl);
    }
}
