package com.google.firebase.crashlytics.internal.breadcrumbs;

/** Stand-in for Crashlytics' BreadcrumbSource (not served by the registry): hands breadcrumbs to a handler. */
public interface BreadcrumbSource {
    void registerBreadcrumbHandler(BreadcrumbHandler handler);
}
