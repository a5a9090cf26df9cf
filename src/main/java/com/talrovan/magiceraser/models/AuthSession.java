package com.talrovan.magiceraser.models;

/** The session that /login gives: an access token valid from iat to exp (seconds since the epoch). */
public class AuthSession {
    private final String token;
    private final long iat;
    private final long exp;

    public AuthSession(String token, long iat, long exp) {
        this.token = token;
        this.iat = iat;
        this.exp = exp;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        // exp is in seconds, so the clock in milliseconds is divided by 1000. A null token is
        // never valid, and iat is not checked.
        return token != null && System.currentTimeMillis() / 1000 < exp;
    }
}
