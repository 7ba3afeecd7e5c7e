/*
 * Computes retry delays that grow by a factor of 1.5 per attempt from 5 s, with up to ±1 s of
 * random jitter, clamped to the range 5–30 s.
 */
package com.valritia.productions.gardenworld.attendshow.util;

import java.util.Random;

public final class Backoff {

    public static final long BASE_DELAY_MS = 5_000L;

    public static final long MAX_DELAY_MS = 30_000L;

    private static final float MULTIPLIER = 1.5f;

    private Backoff() {}

    private static final Random RND = new Random();

    public static long nextDelayMs(int attemptCount) {
        int n = Math.max(0, attemptCount);
        double exp = Math.pow(MULTIPLIER, n) * BASE_DELAY_MS;
        double jitter = (RND.nextDouble() * 2 - 1) * 1000.0;
        // For example, attempt 2 gives 11250 ms ±1000. Attempt 0 never drops below 5000, and from
        // attempt 5 (37968 ms) the cap gives 30000.
        return (long) Math.max(BASE_DELAY_MS, Math.min(MAX_DELAY_MS, exp + jitter));
    }
}
