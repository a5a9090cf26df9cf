package com.google.firebase.crashlytics.internal.breadcrumbs;

import com.google.firebase.crashlytics.internal.Logger;

/** Stand-in for Crashlytics' DisabledBreadcrumbSource (not served by the registry): a source that never produces breadcrumbs. */
public class DisabledBreadcrumbSource implements BreadcrumbSource {
    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        Logger.getLogger().d("Could not register handler for breadcrumbs events.");
    }
}
