/*
 * Converts Gregorian dates at local midnight into lunar date strings with
 * LunarCalendar.getLunarDateString. The cases cover leap months, a thirtieth day, a new-year day
 * that falls close to midnight, a zone with daylight saving time, and a date the calendar does not
 * cover, which gives an empty string.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class LunarCalendarTest {

    @Test
    public void datesAcrossTheTableIncludingLeapMonths() {
        assertEquals("正月初一", lunar(2021, 2, 12));
        assertEquals("闰四月初一", lunar(2020, 5, 23));
        assertEquals("闰二月十五", lunar(2023, 4, 5));
        assertEquals("八月十五", lunar(2024, 9, 17));
        assertEquals("正月初一", lunar(2027, 2, 6)); // new moon at 23:56, UTC+8
        assertEquals("十二月三十", lunar(2035, 2, 7));
    }

    @Test
    public void summerTimeMidnightAndDatesPastTheTable() {
        // The default zone is switched to one with daylight saving time and restored in finally,
        // so other tests keep their zone even if the assertion fails.
        TimeZone old = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Midnight under daylight saving time is still the same local day.
            assertEquals("八月十五", lunar(2024, 9, 17));
        } finally {
            TimeZone.setDefault(old);
        }
        assertEquals("", lunar(2037, 3, 1));
    }

    /**
     * clear() drops leftover fields such as milliseconds, and month - 1 makes the month
     * zero-based. For example, lunar(2024, 9, 17) means 17 September at 00:00:00 in the default
     * zone.
     */
    private static String lunar(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 0, 0, 0);
        return LunarCalendar.getLunarDateString(c.getTime());
    }
}
