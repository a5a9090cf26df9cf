package com.talrovan.magiceraser.services;

import android.net.Uri;

import com.android.volley.toolbox.HurlStack;

/**
 * Points the code's https://*.example hosts at one server: the base URL in the system property
 * {@code magiceraser.server.url} (default http://127.0.0.1:8080, where the stand-in server listens when
 * started by hand). The path and query are kept; URLs already on that server (its catalogues name it) pass as
 * they are; any other host is refused (Volley fails the request).
 */
public final class ServerUrlRewriter implements HurlStack.UrlRewriter {
    public static final String PROPERTY = "magiceraser.server.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:8080";

    @Override
    public String rewriteUrl(String originalUrl) {
        Uri uri = Uri.parse(originalUrl);
        String host = uri.getHost();
        if (originalUrl.startsWith(System.getProperty(PROPERTY, DEFAULT_URL) + "/")) return originalUrl;
        if (host == null || !host.endsWith(".example")) {
            return null;
        }
        String base = System.getProperty(PROPERTY, DEFAULT_URL);
        String query = uri.getEncodedQuery();
        return base + uri.getEncodedPath() + (query == null ? "" : "?" + query);
    }
}
