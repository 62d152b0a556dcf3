package de.elbetec.libs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.elbetec.gg.utils.GGConstants;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    private TimeZone saved;
    private final TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");

    @Before
    public void useGermanZone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(berlin);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    private static Date at(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void formatsAndParsesRoundTrip() {
        Date d = at("2024-03-05T14:30:00.123Z");
        // the JSON format is UTC both ways
        assertEquals("2024-03-05T14:30:00.123Z", DateHelper.format(d, GGConstants.jsonFormat));
        assertEquals(d, DateHelper.parse("2024-03-05T14:30:00.123Z", GGConstants.jsonFormat, DateHelper.timezone_UTC));
        assertEquals(d, DateHelper.parse("2024-03-05T14:30:00.123Z", GGConstants.jsonFormat));
        // a stored form value (written in UTC by the date picker) reads back without a zone
        String stored = DateHelper.format(d, "yyyyMMddHHmmss", DateHelper.timezone_UTC);
        assertEquals("20240305143000", stored);
        // A stored value parses as UTC: 14:30 here, not 14:30 Berlin time.
        assertEquals(at("2024-03-05T14:30:00Z"), DateHelper.parse(stored, "yyyyMMddHHmmss"));
        // labels use the zone given
        assertEquals("15:30", DateHelper.format(d, "HH:mm", TimeZone.getDefault()));
        // Text that does not parse, and null, give null instead of throwing.
        assertNull(DateHelper.parse("unbegrenzt", "yyyyMMddHHmmss"));
        assertNull(DateHelper.parse(null, GGConstants.jsonFormat));
    }

    @Test
    public void dayArithmeticAcrossMonthEnd() {
        Date jan31 = at("2024-01-31T10:15:00Z");
        Date feb1 = DateHelper.clearTime(DateHelper.addDays(jan31, 1));
        // Jan 31 10:15 UTC plus one day is Feb 1 10:15 UTC. Cleared in Berlin (UTC+1), that is Feb
        // 1 00:00, i.e. Jan 31 23:00 UTC.
        assertEquals(at("2024-01-31T23:00:00Z"), feb1); // Feb 1, 00:00 in Berlin
        // an all-day event ends at 23:59:59 of its day
        assertEquals(at("2024-01-31T22:59:59Z"), DateHelper.addSeconds(DateHelper.addDays(DateHelper.clearTime(jan31), 1), -1));
        // 2024 is a leap year, so the month ends on Feb 29 at 23:59:59 Berlin time, which is
        // 22:59:59 UTC.
        assertEquals(at("2024-02-29T22:59:59Z"), DateHelper.getEndOfMonth(feb1, berlin));
        assertEquals(at("2024-01-31T23:00:00Z"), DateHelper.getStartOfMonth(DateHelper.getEndOfMonth(feb1), berlin));
        assertEquals(29, DateHelper.getAmountOfDaysInMonth(feb1, berlin));
        // calendar days, not 24-hour periods: Jan 30 late to Feb 1 early is two days
        assertEquals(2, DateHelper.daysBetween(at("2024-01-30T21:00:00Z"), at("2024-02-01T00:30:00Z")));
        // a day keeps its midnight over the switch to summer time (23 hours)
        Date apr1 = DateHelper.addDays(at("2024-03-29T23:00:00Z"), 2); // Mar 30 -> Apr 1, 00:00
        // Mar 30 00:00 CET is 23:00 UTC. Apr 1 00:00 CEST is 22:00 UTC, which is only 47 hours
        // later.
        assertEquals(at("2024-03-31T22:00:00Z"), apr1);
        assertEquals(2, DateHelper.daysBetween(at("2024-03-29T23:00:00Z"), apr1));
        // month rows with Monday-first weeks: September 2024 starts on a Sunday
        assertEquals(6, DateHelper.getNumberOfWeeksInMonth(at("2024-09-15T12:00:00Z"), berlin));
        assertEquals(4, DateHelper.getNumberOfWeeksInMonth(at("2021-02-15T12:00:00Z"), berlin));
    }

    @Test
    public void isDateBetweenAtItsBounds() {
        Date from = at("2024-03-01T00:00:00Z");
        Date to = at("2024-03-31T23:59:59Z");
        // The last argument decides whether the bounds count. One millisecond past to is outside
        // either way.
        assertTrue(DateHelper.isDateBetween(from, from, to, true));
        assertTrue(DateHelper.isDateBetween(to, from, to, true));
        assertFalse(DateHelper.isDateBetween(from, from, to, false));
        assertFalse(DateHelper.isDateBetween(to, from, to, false));
        assertFalse(DateHelper.isDateBetween(new Date(to.getTime() + 1), from, to, true));
    }
}
