package com.google.firebase.inject;

/** Stand-in for Firebase's Provider (firebase-components, not served by the registry). */
public interface Provider<T> {
    T get();
}
