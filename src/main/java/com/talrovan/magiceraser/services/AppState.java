package com.talrovan.magiceraser.services;

import androidx.lifecycle.MutableLiveData;

/** App-wide state that screens observe: the subscription status and a tick for any change of it. */
public final class AppState {
    public static final String NO_SUBSCRIPTION = "no_subscription";

    private static final AppState INSTANCE = new AppState();

    /**
     * Starts at NO_SUBSCRIPTION so observers have a status before any check has run.
     */
    public final MutableLiveData<String> subscriptionStatus = new MutableLiveData<>(NO_SUBSCRIPTION);
    /**
     * Has no initial value, so observers get nothing until the first change is posted.
     */
    public final MutableLiveData<String> changes = new MutableLiveData<>();

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }
}
