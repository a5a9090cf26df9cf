package com.google.firebase.crashlytics.internal.breadcrumbs;

/** Stand-in for Crashlytics' BreadcrumbHandler (not served by the registry): records one breadcrumb. */
public interface BreadcrumbHandler {
    void handleBreadcrumb(String breadcrumb);
}
