package com.google.android.play.core.integrity;

/** Stand-in for the Play Integrity API's error, with its IntegrityErrorCode. */
public class IntegrityServiceException extends Exception {
    private final int errorCode;

    public IntegrityServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
