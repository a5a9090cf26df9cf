package com.talrovan.magiceraser.data.models.sources.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Objects;

/** An image addressed by URL (relative URLs resolve against a board's asset base), with the bitmap once loaded. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class NetworkImageSource extends ImageSource {
    private String url;
    private transient Bitmap bitmap;

    public NetworkImageSource() {}

    public NetworkImageSource(Context context, String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    /** Prefixes a relative URL with {@code baseUrl}; absolute and local URLs stay as they are. */
    public void resolveUrl(String baseUrl) {
        // The URL is left unchanged when it or the base is null, when the base is empty, or when
        // it already holds "://".
        if (url == null || baseUrl == null || baseUrl.isEmpty() || url.contains("://")) return;
        // Base "assets" with "img.png" gives "assets/img.png". Resolve only once: a result without
        // "://" would be prefixed again on a second call.
        url = baseUrl.endsWith("/") || url.startsWith("/") ? baseUrl + url : baseUrl + "/" + url;
    }

    @Override
    public Bitmap getBitmap() { return bitmap; }

    @Override
    public boolean equals(Object o) {
        // Only the URL counts. A source with its bitmap loaded equals one without.
        return o instanceof NetworkImageSource && Objects.equals(url, ((NetworkImageSource) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
