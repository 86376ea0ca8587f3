/*
 * Converts a Gregorian date to a Chinese lunar month-and-day string. It counts whole local days
 * from a fixed base day, where lunar year 2020 begins, then walks year lengths and month lengths
 * decoded from LUNAR_INFO. getLunarDateString drives the walk, and the private helpers each read
 * one year's bit field, falling back to fixed lengths for years outside the table. Dates before
 * the base day, or past the table's last year, yield an empty string.
 */
package io.github.talrolix.hyperalive;

import java.util.Calendar;
import java.util.Date;

/** 轻量农历转换，以 2020-01-25 为起点，年份遍历范围 2020-2035。 */
public class LunarCalendar {
    /**
     * Per-year bit fields indexed by year - 1900. Bits 0x8000 down to 0x10 mark 30-day months 1 to
     * 12, the low 4 bits hold the leap month (0 means none), and 0x10000 gives the leap month 30
     * days. From 1940 on, months begin on the day of the new moon at UTC+8; ICU's ChineseCalendar
     * gives the same, except around 2027-02-06 and 2030-02-03, whose new moons fall minutes from
     * midnight.
     */
    private static final int[] LUNAR_INFO = {
        0x4bd8,0x4ae0,0xa570,0x54d5,0xd260,0xd950,0x16554,0x056a0,0x09ad0,0x055d2,
        0x04ae0,0x0a5b6,0x0a4d0,0x0d250,0x1d255,0x0b540,0x0d6a0,0x0ada2,0x095b0,0x14977,
        0x04970,0x0a4b0,0x0b4b5,0x06a50,0x06d40,0x1ab54,0x02b60,0x09570,0x052f2,0x04970,
        0x06566,0x0d4a0,0x0ea50,0x06e95,0x05ad0,0x02b60,0x186e3,0x092e0,0x1c8d7,0x0c950,
        0x0d4a0,0x1d8a6,0x0b550,0x056a0,0x1a5b4,0x025d0,0x092d0,0x0d2b2,0x0a950,0x0b557,
        0x06ca0,0x0b550,0x15355,0x04da0,0x0a5b0,0x14573,0x052b0,0x0a9a8,0x0e950,0x06aa0,
        0x0aea6,0x0ab50,0x04b60,0x0aae4,0x0a570,0x05260,0x0f263,0x0d950,0x05b57,0x056a0,
        0x096d0,0x04dd5,0x04ad0,0x0a4d0,0x0d4d4,0x0d250,0x0d558,0x0b540,0x0b6a0,0x195a6,
        0x095b0,0x049b0,0x0a974,0x0a4b0,0x0b27a,0x06a50,0x06d40,0x1ad47,0x0ab60,0x09570,
        0x04af5,0x04970,0x064b0,0x074a3,0x0ea50,0x06b58,0x05ac0,0x0ab60,0x096d5,0x092e0,
        0x0c960,0x0d954,0x0d4a0,0x0da50,0x07552,0x056a0,0x0abb7,0x025d0,0x092d0,0x0cab5,
        0x0a950,0x0b4a0,0x0baa4,0x0ad50,0x055d9,0x04ba0,0x0a5b0,0x15176,0x052b0,0x0a930,
        0x07954,0x06aa0,0x0ad50,0x05b52,0x04b60,0x0a6e6,0x0a4e0,0x0d260,0x0ea65,0x0d530,
        0x05aa0,0x076a3,0x096d0,0x04afb,0x04ad0,0x0a4d0
    };

    private static final String[] CHINESE_NUMBER = {
        "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"
    };
    /**
     * Tens prefixes indexed by lunarDay / 10: index 0 gives 初 for days 1-9 and index 2 gives 廿 for
     * days 21-29.
     */
    private static final String[] CHINESE_TEN = {"初", "十", "廿", "三十"};

    public static String getLunarDateString(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Calendar baseCal = Calendar.getInstance();
        baseCal.set(2020, 0, 25, 0, 0, 0);
        baseCal.set(Calendar.MILLISECOND, 0);
        // Adding each calendar's zone and DST offsets turns both instants into local wall-clock
        // milliseconds, so a DST change between them does not shift the count; integer division
        // drops the time of day, e.g. 3 days and 18 hours after the base gives 3.
        long dayDiff = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)
                - baseCal.getTimeInMillis() - baseCal.get(Calendar.ZONE_OFFSET) - baseCal.get(Calendar.DST_OFFSET))
                / (24 * 60 * 60 * 1000);
        if (dayDiff < 0) return "";

        int lunarYear;
        // Subtracts whole lunar years until dayDiff falls inside one; if every year through 2035
        // is used up, the loop leaves lunarYear at 2036.
        for (lunarYear = 2020; lunarYear <= 2035; lunarYear++) {
            int daysInYear = getLunarYearDays(lunarYear);
            if (dayDiff < daysInYear) {
                break;
            }
            dayDiff -= daysInYear;
        }
        // lunarYear 2036 is index 136, one past the 136-entry table, so dates beyond the last
        // listed year give an empty string here.
        if (lunarYear - 1900 >= LUNAR_INFO.length) return "";

        int leapMonth = getLeapMonth(lunarYear);
        int lunarMonth = 1;
        boolean isLeap = false;
        // The leap month is visited right after its regular month: when i first reaches leapMonth
        // + 1 it is stepped back and isLeap set, so that pass reads getLeapDays, and the next pass
        // clears isLeap; for leap month 4 the order is 1, 2, 3, 4, leap 4, 5, and so on.
        for (int i = 1; i <= 12; i++) {
            if (leapMonth > 0 && i == leapMonth + 1 && !isLeap) {
                --i;
                isLeap = true;
            } else {
                isLeap = false;
            }
            int daysInMonth = isLeap ? getLeapDays(lunarYear) : getLunarMonthDays(lunarYear, i);
            if (dayDiff < daysInMonth) {
                lunarMonth = i;
                break;
            }
            dayDiff -= daysInMonth;
        }
        // dayDiff is now the zero-based offset within the month, so 0 becomes day 1.
        int lunarDay = (int) dayDiff + 1;

        StringBuilder sb = new StringBuilder();
        sb.append(isLeap ? "闰" : "");
        sb.append(lunarMonth == 1 ? "正" : CHINESE_NUMBER[lunarMonth - 1]);
        sb.append("月");
        // Days 10 and 20 are written 初十 and 二十 rather than the 十 and 廿 the tens table would give;
        // other days combine prefix and digit, e.g. 21 gives 廿一 and 5 gives 初五.
        if (lunarDay == 10) sb.append("初十");
        else if (lunarDay == 20) sb.append("二十");
        else if (lunarDay == 30) sb.append("三十");
        else sb.append(CHINESE_TEN[lunarDay / 10]).append(lunarDay % 10 == 0 ? "" : CHINESE_NUMBER[lunarDay % 10 - 1]);
        return sb.toString();
    }

    private static int getLunarYearDays(int year) {
        int s;
        int i = year - 1900;
        if (i < 0 || i >= LUNAR_INFO.length) return 365;
        // 348 is twelve 29-day months; the loop adds one day for each set bit from 0x8000 down to
        // 0x10, then adds the leap month's length, so seven set bits and no leap month give 355.
        int sum = 348;
        for (s = 0x8000; s > 0x8; s >>= 1) {
            if ((LUNAR_INFO[i] & s) != 0) ++sum;
        }
        return sum + getLeapDays(year);
    }

    private static int getLeapDays(int year) {
        int i = year - 1900;
        if (i < 0 || i >= LUNAR_INFO.length) return 0;
        // The 0x10000 bit is read only when the low nibble names a leap month; otherwise the year
        // has no extra days.
        if (getLeapMonth(year) != 0) return (LUNAR_INFO[i] & 0x10000) != 0 ? 30 : 29;
        return 0;
    }

    private static int getLeapMonth(int year) {
        int i = year - 1900;
        if (i < 0 || i >= LUNAR_INFO.length) return 0;
        return LUNAR_INFO[i] & 0xf;
    }

    private static int getLunarMonthDays(int year, int month) {
        int i = year - 1900;
        if (i < 0 || i >= LUNAR_INFO.length) return 30;
        // Month m tests bit 0x10000 >> m, so month 1 reads 0x8000 and month 12 reads 0x10; a set
        // bit means 30 days.
        return (LUNAR_INFO[i] & (0x10000 >> month)) == 0 ? 29 : 30;
    }
}
