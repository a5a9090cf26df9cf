package com.talrovan.magiceraser.services;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.talrovan.magiceraser.utils.AppContext;

/**
 * Gets Play Integrity tokens for sign-in and keeps the state of the last failure: its error code, whether
 * that error may go away on a new try, and whether sign-in must wait for the user (a non-retryable error, or
 * {@link #MAX_ATTEMPTS} failed tries in a row).
 */
public class IntegrityManager {
    public interface IntegrityCallback {
        void onSuccess(String token);

        void onError(int errorCode, String errorMessage);
    }

    private static final int MAX_ATTEMPTS = 3;
    /**
     * Stands for any failure that is not an IntegrityServiceException. It is listed as retryable.
     */
    private static final int INTERNAL_ERROR = -100;

    private static IntegrityManager instance;

    private final com.google.android.play.core.integrity.IntegrityManager playIntegrity =
            IntegrityManagerFactory.create(AppContext.get());
    private int attempts;
    private boolean failed;
    private int errorCode;
    private boolean retryable;

    public static synchronized IntegrityManager getInstance() {
        if (instance == null) {
            instance = new IntegrityManager();
        }
        return instance;
    }

    public void requestToken(String nonce, IntegrityCallback callback) {
        // Counted before the request, so a failure sees this try included.
        attempts++;
        playIntegrity.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
                .addOnSuccessListener(response -> {
                    // A success clears both the count and the last error, so the next failure
                    // starts a fresh run of three.
                    resetAttempts();
                    clearFailure();
                    callback.onSuccess(response.token());
                })
                .addOnFailureListener(e -> {
                    // Failures from outside Play Integrity become INTERNAL_ERROR and so count as
                    // retryable.
                    errorCode = e instanceof IntegrityServiceException
                            ? ((IntegrityServiceException) e).getErrorCode() : INTERNAL_ERROR;
                    retryable = isRetryableCode(errorCode);
                    // For example, two network errors leave failed false; a third in a row sets
                    // it. A non-retryable code sets it at once.
                    failed = !retryable || attempts >= MAX_ATTEMPTS;
                    callback.onError(errorCode, e.getMessage());
                });
    }

    public boolean hasFailed() {
        return failed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void clearFailure() {
        failed = false;
        errorCode = 0;
        retryable = false;
    }

    public void resetAttempts() {
        attempts = 0;
    }

    /** Play Integrity errors that a later try can get past: network, busy or transient service errors. */
    private static boolean isRetryableCode(int code) {
        switch (code) {
            case -3:   // NETWORK_ERROR
            case -8:   // TOO_MANY_REQUESTS
            case -9:   // CANNOT_BIND_TO_SERVICE
            case -12:  // GOOGLE_SERVER_UNAVAILABLE
            case -18:  // CLIENT_TRANSIENT_ERROR
            case -100: // INTERNAL_ERROR
                return true;
            default:
                return false;
        }
    }
}
