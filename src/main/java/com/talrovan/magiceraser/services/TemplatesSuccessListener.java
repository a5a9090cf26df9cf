/*
 * Volley success listener for the template fetch: it casts the raw response to a JSONArray and
 * passes it, with its stored callback, to TemplateRepository for parsing and caching.
 */
package com.talrovan.magiceraser.services;

import com.android.volley.Response;

import org.json.JSONArray;

public final class TemplatesSuccessListener implements Response.Listener {
    private final TemplateRepository.TemplatesCallback templatesCallback;

    public TemplatesSuccessListener(TemplateRepository.TemplatesCallback templatesCallback) {
        this.templatesCallback = templatesCallback;
    }

    @Override
    public final void onResponse(Object response) {
        TemplateRepository.handleTemplates(templatesCallback, (JSONArray) response);
    }
}
