package com.talrovan.magiceraser.models;

/** How many server jobs are left, out of how many, until the quota resets (ms since the epoch). */
public class Quota {
    private final int remaining;
    private final int limit;
    /**
     * Milliseconds, unlike the seconds in AuthSession.
     */
    private final long resetAtMs;

    /**
     * Nothing checks that remaining is at most limit or not negative.
     */
    public Quota(int remaining, int limit, long resetAtMs) {
        this.remaining = remaining;
        this.limit = limit;
        this.resetAtMs = resetAtMs;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getLimit() {
        return limit;
    }

    public long getResetAtMs() {
        return resetAtMs;
    }
}
