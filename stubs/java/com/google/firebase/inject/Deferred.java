package com.google.firebase.inject;

/** Stand-in for Firebase's Deferred (firebase-components, not served by the registry): a dependency that may arrive later. */
public interface Deferred<T> {
    void whenAvailable(DeferredHandler<T> handler);

    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }
}
