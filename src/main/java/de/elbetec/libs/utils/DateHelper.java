package de.elbetec.libs.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting and calendar arithmetic. Formats and parses without a time zone use UTC, the
 * zone of stored values, sync stamps and the JSON format; calendar arithmetic without a time zone
 * uses the device's zone, the one the calendar shows. Weeks start on Monday.
 */
public class DateHelper {

    public static final TimeZone timezone_UTC = TimeZone.getTimeZone("UTC");

    public static String format(Date date, String pattern) {
        return format(date, pattern, timezone_UTC);
    }

    public static String format(Date date, String pattern, TimeZone tz) {
        return format(date, pattern, Locale.getDefault(), tz);
    }

    public static String format(Date date, String pattern, Locale locale, TimeZone tz) {
        if (date == null) return null;
        // A new SimpleDateFormat is made on every call because instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    public static Date parse(String text, String pattern) {
        return parse(text, pattern, timezone_UTC);
    }

    /**
     * Returns null for null or unparsable text, e.g. "unbegrenzt".
     */
    public static Date parse(String text, String pattern, TimeZone tz) {
        if (text == null)
            return null;
        // The default locale is used, so month and day names in the pattern follow the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(tz);
        try {
            return sdf.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date now() {
        return new Date();
    }

    private static Calendar calendar(Date date, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        // Monday start with a one-day minimum makes the week holding the 1st week 1.
        // getNumberOfWeeksInMonth relies on this.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(1);
        c.setTime(date);
        return c;
    }

    public static Date add(Date date, int field, int amount) {
        return add(date, field, amount, TimeZone.getDefault());
    }

    public static Date add(Date date, int field, int amount, TimeZone tz) {
        Calendar c = calendar(date, tz);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        // The day is added in calendar terms, so across a daylight saving change the wall time
        // stays the same while the elapsed time differs by an hour.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addDays(Date date, int days, TimeZone tz) {
        return add(date, Calendar.DAY_OF_MONTH, days, tz);
    }

    public static Date addMonth(Date date, int months) {
        // Calendar clamps the day, so 31 January plus one month gives the last day of February.
        return add(date, Calendar.MONTH, months);
    }

    public static Date addMonth(Date date, int months, TimeZone tz) {
        return add(date, Calendar.MONTH, months, tz);
    }

    public static Date addSeconds(Date date, long seconds) {
        // These are plain milliseconds, independent of any time zone.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static int get(Date date, int field) {
        return get(date, field, TimeZone.getDefault());
    }

    public static int get(Date date, int field, TimeZone tz) {
        return calendar(date, tz).get(field);
    }

    public static Date set(Date date, int field, int value) {
        return set(date, field, value, TimeZone.getDefault());
    }

    public static Date set(Date date, int field, int value, TimeZone tz) {
        Calendar c = calendar(date, tz);
        // The calendar is lenient, so an out-of-range value rolls over: DAY_OF_MONTH 32 in January
        // gives 1 February.
        c.set(field, value);
        return c.getTime();
    }

    public static Date clearTime(Date date) {
        return clearTime(date, TimeZone.getDefault());
    }

    /**
     * Midnight at the start of the day of date.
     */
    public static Date clearTime(Date date, TimeZone tz) {
        Calendar c = calendar(date, tz);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Calendar days from the day of start to the day of end: 0 on the same day, 2 from Monday to
     * Wednesday whatever the times.
     */
    public static long daysBetween(Date start, Date end) {
        // Both days are cut to midnight in the device zone.
        long ms = clearTime(end).getTime() - clearTime(start).getTime();
        // rounding absorbs the 23 or 25 hour days of a daylight saving change
        return Math.round(ms / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * end - start in the given unit, negative when end lies before start.
     */
    public static long getDateDiff(Date start, Date end, TimeUnit unit) {
        // The conversion truncates toward zero: 90 minutes is 1 hour, and -90 minutes is -1.
        return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    public static boolean isDateBetween(Date date, Date from, Date to, boolean inclusive) {
        if (inclusive)
            return !date.before(from) && !date.after(to);
        return date.after(from) && date.before(to);
    }

    public static int getAmountOfDaysInMonth(Date date, TimeZone tz) {
        return calendar(date, tz).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Midnight of the first day of the month.
     */
    public static Date getStartOfMonth(Date date, TimeZone tz) {
        return clearTime(set(date, Calendar.DAY_OF_MONTH, 1, tz), tz);
    }

    public static Date getEndOfMonth(Date date) {
        return getEndOfMonth(date, TimeZone.getDefault());
    }

    /**
     * The last second of the month, 23:59:59 of its last day.
     */
    public static Date getEndOfMonth(Date date, TimeZone tz) {
        // The next month's first midnight minus one second gives 23:59:59 with zero milliseconds.
        return addSeconds(addMonth(getStartOfMonth(date, tz), 1, tz), -1);
    }

    /**
     * Rows of Monday-based weeks the month touches, 4 to 6.
     */
    public static int getNumberOfWeeksInMonth(Date date, TimeZone tz) {
        // The week of the last day counts the rows. A 28-day month starting on Monday gives 4; a
        // 31-day month starting on Sunday gives 6.
        return calendar(getEndOfMonth(date, tz), tz).get(Calendar.WEEK_OF_MONTH);
    }
}
