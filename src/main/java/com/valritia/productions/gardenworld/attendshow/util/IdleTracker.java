/*
 * Tracks the time since the last recorded activity and reports idleness once that time exceeds a
 * fixed window. A nowMs of zero is replaced by the current wall-clock time.
 */
package com.valritia.productions.gardenworld.attendshow.util;

public final class IdleTracker {

    private final long windowMs;
    private long lastActivityAtMs;

    public IdleTracker(long windowMs, long initialNowMs) {
        if (windowMs <= 0) throw new IllegalArgumentException("windowMs must be > 0");
        this.windowMs = windowMs;
        this.lastActivityAtMs = initialNowMs;
    }

    public void tick(long nowMs) {
        this.lastActivityAtMs = nowMs;
    }

    public boolean isExpired(long nowMs) {
        if (nowMs == 0) nowMs = System.currentTimeMillis();
        // The comparison is strict: with a window of 1000, last activity at 5000 and now at 6000,
        // the tracker is not yet expired.
        return (nowMs - lastActivityAtMs) > windowMs;
    }

    public long idleMs(long nowMs) {
        if (nowMs == 0) nowMs = System.currentTimeMillis();
        return nowMs - lastActivityAtMs;
    }
}
