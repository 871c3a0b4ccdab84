/*
 * Checks schedule rows built by the core constructor. It covers conversion of times from seconds
 * to milliseconds, clearing an alarm, equality that ignores the row index, and equality in
 * ResultOrError between its title form and its value form.
 */
package com.calvalio.TAT.model.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvalio.TAT.model.ResultOrError;

import org.junit.Test;

public class ScheduleItemTest {

    private static ScheduleItem item(int index, int alarmId) {
        // Every argument is fixed except the index and the alarm id; the times 90, 60 and 120 are
        // in seconds.
        return new ScheduleItem(0, false, false, true, false, false, false, 7, "trip", "5",
                90, 60, 120, 0, "Downtown", 0, index, null, alarmId, 300, true);
    }

    @Test
    public void timesFromTheCoreAreSecondsAndKeptAsMilliseconds() {
        ScheduleItem item = item(0, -1);
        assertEquals(90_000L, item.getDeparture());
        assertEquals(60_000L, item.getStartTime());
        assertEquals(120_000L, item.getEndTime());
        // The legal item's date also comes in seconds, so 1,500,000,000 becomes 1,500,000,000,000
        // ms.
        assertEquals(1_500_000_000_000L, new LegalItem("feed", "CC-BY", "url", 1_500_000_000L).getDate().getTime());
    }

    @Test
    public void removingAnAlarmClearsItAndEqualityIgnoresPosition() {
        ScheduleItem item = item(3, 12);
        assertTrue(item.hasAlarm());
        // Items at index 3 and index 4 are still equal.
        assertEquals(item(4, 12), item);
        // Removing the alarm also resets the delta to -1 and clears the master flag.
        item.removeAlarm();
        assertFalse(item.hasAlarm());
        assertEquals(-1, item.getAlarmDelta());
        assertFalse(item.isAlarmIsMaster());
    }

    @Test
    public void scheduleRowsCompareByValueOrByTitle() {
        assertEquals(new ResultOrError<Integer>("Today"), new ResultOrError<Integer>("Today"));
        assertEquals(new ResultOrError<Integer>(7), new ResultOrError<Integer>(7));
        // A title never equals a value, even when the text matches the number, in either
        // direction.
        assertFalse(new ResultOrError<Integer>(7).equals(new ResultOrError<Integer>("7")));
        assertFalse(new ResultOrError<Integer>("7").equals(new ResultOrError<Integer>(7)));
    }
}
