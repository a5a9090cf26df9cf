package com.talrovan.magiceraser.services;

import android.net.Uri;

import com.android.volley.toolbox.HurlStack;

/**
 * Points the code's https://*.example hosts at one server: the base URL in the system property
 * {@code magiceraser.server.url} (default http://127.0.0.1:8080, where the stand-in server listens when
 * started by hand). The path and query are kept; a URL on that server itself (as its catalogues name their
 * files) passes unchanged; any other host is refused (Volley fails the request).
 */
public final class ServerUrlRewriter implements HurlStack.UrlRewriter {
    public static final String PROPERTY = "magiceraser.server.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:8080";

    @Override
    public String rewriteUrl(String originalUrl) {
        String base = System.getProperty(PROPERTY, DEFAULT_URL);
        if (originalUrl.startsWith(base + "/")) {
            return originalUrl;
        }
        Uri uri = Uri.parse(originalUrl);
        String host = uri.getHost();
        if (host == null || !host.endsWith(".example")) {
            return null;
        }
        String query = uri.getEncodedQuery();
        return base + uri.getEncodedPath() + (query == null ? "" : "?" + query);
    }
}
