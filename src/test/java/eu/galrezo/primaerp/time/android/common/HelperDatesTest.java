/*
 * Checks Helper's date arithmetic in the Europe/Prague zone, where daylight saving gives 23-hour
 * and 25-hour days. Day and week ranges come back as "start:end" strings of epoch milliseconds and
 * are addressed by an offset from today. Each test therefore turns a fixed calendar day into that
 * offset first.
 */
package eu.galrezo.primaerp.time.android.common;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The day and week ranges and day counts that the dashboards and the provider rely on. */
@RunWith(RobolectricTestRunner.class)
public class HelperDatesTest {

    private static final long HOUR = 3600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TimeZone saved;
    private Locale savedLocale;

    @Before
    public void prague() {
        saved = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
        Locale.setDefault(savedLocale);
    }

    private static Calendar day(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the instant falls exactly on the
        // hour; months are zero-based Calendar constants.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c;
    }

    /** The day offset from today, counted the way the dashboards count it. */
    private static long offsetTo(Calendar target) {
        Calendar today = Calendar.getInstance();
        // daysBetween returns 0 when its first day is the later one, so days in the past are
        // counted forward and then negated.
        return target.before(today) ? -Helper.daysBetween(target, today) : Helper.daysBetween(today, target);
    }

    private static long[] range(String range) {
        String[] parts = range.split(":");
        return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
    }

    @Test
    public void dayRangesFollowLocalMidnightsThroughDaylightSavingAndMonthEnds() {
        long[] spring = range(Helper.getDayRange(offsetTo(day(2026, Calendar.MARCH, 29, 12))));
        assertEquals(day(2026, Calendar.MARCH, 29, 0).getTimeInMillis(), spring[0]);
        // The range ends at the next local midnight, which is 23 hours later on the spring-forward
        // day and 25 hours later on the fall-back day.
        assertEquals(23 * HOUR, spring[1] - spring[0]);

        long[] autumn = range(Helper.getDayRange(offsetTo(day(2026, Calendar.OCTOBER, 25, 12))));
        assertEquals(25 * HOUR, autumn[1] - autumn[0]);

        long[] monthEnd = range(Helper.getDayRange(offsetTo(day(2026, Calendar.JANUARY, 31, 12))));
        assertEquals(day(2026, Calendar.FEBRUARY, 1, 0).getTimeInMillis(), monthEnd[1]);
    }

    @Test
    public void daysBetweenCountsCalendarDaysForwardOnly() {
        // Calendar days are counted, not 24-hour spans: 23:00 to 01:00 three days later is 26
        // hours, yet it counts as 3.
        assertEquals(3, Helper.daysBetween(day(2026, Calendar.JANUARY, 30, 23), day(2026, Calendar.FEBRUARY, 2, 1)));
        assertEquals(2, Helper.daysBetween(day(2026, Calendar.MARCH, 28, 23), day(2026, Calendar.MARCH, 30, 1)));
        assertEquals(0, Helper.daysBetween(day(2026, Calendar.MARCH, 30, 1), day(2026, Calendar.MARCH, 28, 23)));
        assertEquals(0, Helper.daysBetween(day(2026, Calendar.MARCH, 30, 1), day(2026, Calendar.MARCH, 30, 23)));
    }

    @Test
    public void weekRangesStartOnTheLocalesFirstDayOfWeek() {
        long target = day(2026, Calendar.MARCH, 29, 0).getTimeInMillis();

        Locale.setDefault(Locale.GERMANY);
        long mondayWeek = range(Helper.getWeekRange(0, 0, ctx))[0];
        // Subtracting 0.5 turns rounding into flooring. With a Monday start the Sunday is six days
        // into its week, so the quotient lies about 6/7 past a whole number, and only flooring
        // lands on that week.
        long weeks = Math.round((target - mondayWeek) / (7 * 24.0 * HOUR) - 0.5);
        long[] monday = range(Helper.getWeekRange(weeks, 0, ctx));
        assertEquals(day(2026, Calendar.MARCH, 23, 0).getTimeInMillis(), monday[0]);
        assertEquals(day(2026, Calendar.MARCH, 30, 0).getTimeInMillis(), monday[1]);

        Locale.setDefault(Locale.US);
        long sundayWeek = range(Helper.getWeekRange(0, 0, ctx))[0];
        // With a Sunday start the target opens its own week, so the quotient is a whole number off
        // by at most the daylight-saving hour, and plain rounding absorbs that hour.
        long[] sunday = range(Helper.getWeekRange(Math.round((target - sundayWeek) / (7 * 24.0 * HOUR)), 0, ctx));
        assertEquals(target, sunday[0]);
        assertEquals(day(2026, Calendar.APRIL, 5, 0).getTimeInMillis(), sunday[1]);
    }

    @Test
    public void changesArePulledAfterAnUtcDatetime() {
        assertEquals("1970-01-01T00:00:00", Helper.getDayGreaterThen(0, ctx));
        // A Prague local time of 10:30 in summer, two hours ahead of UTC, is formatted as 08:30
        // UTC.
        assertEquals("2026-07-01T08:30:00", Helper.getDayGreaterThen(day(2026, Calendar.JULY, 1, 10).getTimeInMillis() + 30 * 60_000, ctx));
    }
}
