/*
 * Checks HistoryAdapter's ordering and size cap on plain ChildInfo values, with no activity and no
 * connection.
 */
package com.valritia.productions.gardenworld.attendshow;

import static org.junit.Assert.assertEquals;

import com.valritia.productions.gardenworld.attendshow.adapter.HistoryAdapter;
import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {

    private static ChildInfo swipe(String cardId, String time) {
        ChildInfo c = new ChildInfo();
        c.child_cardid = cardId;
        c.child_time = time;
        return c;
    }

    @Test public void newestChildTimeFirstWhateverTheArrivalOrder() {
        HistoryAdapter h = new HistoryAdapter(RuntimeEnvironment.getApplication());
        h.add(swipe("A", "2026-12-15 08:00:01"));
        h.add(swipe("C", "2026-12-15 08:00:03"));
        // B arrives last but belongs between C and A, so the order follows child_time and not
        // arrival.
        h.add(swipe("B", "2026-12-15 08:00:02"));
        assertEquals("C", h.getItem(0).cardId);
        assertEquals("B", h.getItem(1).cardId);
        assertEquals("A", h.getItem(2).cardId);
    }

    @Test public void keepsTheNewest500() {
        HistoryAdapter h = new HistoryAdapter(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 501; i++) {
            // i/60 and i%60 give a zero-padded hour and minute, so a later i means a later time: i
            // = 500 gives 08:20:00 and i = 0 gives 00:00:00.
            h.add(swipe("N" + i, String.format("2026-12-15 %02d:%02d:00", i / 60, i % 60)));
        }
        assertEquals(HistoryAdapter.MAX_HISTORY_COUNT, h.getCount());
        assertEquals("N500", h.getItem(0).cardId);
        // 501 swipes into a cap of 500 drop only N0, the oldest, which leaves N1 last.
        assertEquals("N1", h.getItem(499).cardId);
    }
}
