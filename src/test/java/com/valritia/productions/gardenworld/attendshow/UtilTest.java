/*
 * Checks three helpers on fixed numbers: Backoff's retry delays, IdleTracker's expiry boundary,
 * and ThrottledNotifier's leading and trailing runs on the main looper.
 */
package com.valritia.productions.gardenworld.attendshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valritia.productions.gardenworld.attendshow.util.Backoff;
import com.valritia.productions.gardenworld.attendshow.util.IdleTracker;
import com.valritia.productions.gardenworld.attendshow.util.ThrottledNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test public void backoffGrowsWithinItsBounds() {
        // Repeated 200 times because the delays for attempts 0 and 2 fall within a range, while
        // the delay for attempt 9 must be exactly 30 s every time.
        for (int i = 0; i < 200; i++) {
            long first = Backoff.nextDelayMs(0);
            long second = Backoff.nextDelayMs(2);
            assertTrue(first + "", first >= 5_000 && first <= 6_000);
            assertTrue(second + "", second >= 10_250 && second <= 12_250);
            assertEquals(30_000, Backoff.nextDelayMs(9));
        }
    }

    @Test public void idleTrackerWindowIsStrict() {
        IdleTracker t = new IdleTracker(1_000, 5_000);
        // Made at 1 000 with a 5 000 window, the tracker expires only after 6 000; at 6 000 itself
        // it is still live.
        assertFalse(t.isExpired(6_000));
        assertTrue(t.isExpired(6_001));
        // tick moves the start to 6 500, so 7 000 lies inside the new window.
        t.tick(6_500);
        assertFalse(t.isExpired(7_000));
    }

    @Test public void throttledNotifierRunsLeadingAndOneTrailing() {
        int[] runs = {0};
        ThrottledNotifier n = new ThrottledNotifier(100, () -> runs[0]++);
        n.request();
        n.request();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, runs[0]);

        n.request();
        // A cancel right after request drops even the leading run, which was only posted to the
        // looper and had not run yet.
        n.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, runs[0]);
    }
}
