/*
 * Volley error listener for the template fetch: it passes the error, with the callback it was
 * built with, to TemplateRepository, which answers that callback with an empty list and caches
 * nothing.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class TemplatesErrorListener implements Response.ErrorListener {
    private final TemplateRepository.TemplatesCallback templatesCallback;

    public TemplatesErrorListener(TemplateRepository.TemplatesCallback templatesCallback) {
        this.templatesCallback = templatesCallback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        TemplateRepository.handleTemplateError(templatesCallback, error);
    }
}
