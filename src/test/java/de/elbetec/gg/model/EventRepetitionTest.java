package de.elbetec.gg.model;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The occurrences the month view draws and lists, through Event.getAllRepetitionsInAMonth.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRepetitionTest {

    private TimeZone saved;

    @Before
    public void useGermanZone() {
        saved = TimeZone.getDefault();
        // Berlin is pinned so that local midnight and the summer-time switch the expected instants
        // rely on are the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreZone() {
        // Restores the default zone, so other tests in the same JVM keep their own zone.
        TimeZone.setDefault(saved);
    }

    private static Date at(String iso) {
        return Date.from(Instant.parse(iso));
    }

    /** Wednesday Jan 31 2024, 22:00 to 01:00 in Berlin: each occurrence crosses midnight. */
    private static Event series(String frequency, Integer interval) {
        Event event = new Event();
        // In winter Berlin is UTC+1, so 21:00Z is 22:00 local and the end at 00:00Z is 01:00 on
        // Feb 1, three hours later.
        event.start = at("2024-01-31T21:00:00Z");
        event.end = at("2024-02-01T00:00:00Z");
        event.repeated = true;
        event.frequency = frequency;
        event.interval = interval;
        return event;
    }

    private static List<String> starts(List<Date[]> occurrences) {
        List<String> result = new ArrayList<>();
        for (Date[] occurrence : occurrences) {
            // every occurrence keeps the three hours of the first one
            assertEquals(3 * 3600 * 1000L, occurrence[1].getTime() - occurrence[0].getTime());
            result.add(occurrence[0].toInstant().toString());
        }
        return result;
    }

    @Test
    public void weeklyAndFourteenDaySeriesAcrossTheMonthEnd() {
        Date february = at("2024-02-15T12:00:00Z");
        // the occurrence of Jan 31 reaches into February and belongs to it
        assertEquals(Arrays.asList("2024-01-31T21:00:00Z", "2024-02-07T21:00:00Z", "2024-02-14T21:00:00Z",
                        "2024-02-21T21:00:00Z", "2024-02-28T21:00:00Z"),
                starts(series("weekly", 1).getAllRepetitionsInAMonth(february)));
        // With interval 2 every second Wednesday from Jan 31 is kept: Jan 31, Feb 14 and Feb 28.
        assertEquals(Arrays.asList("2024-01-31T21:00:00Z", "2024-02-14T21:00:00Z", "2024-02-28T21:00:00Z"),
                starts(series("14days", 2).getAllRepetitionsInAMonth(february)));

        // a weekly series keeps its local time over the switch to summer time on Mar 31
        Event monday = new Event();
        monday.start = at("2024-03-25T08:00:00Z");
        monday.end = at("2024-03-25T09:00:00Z");
        monday.repeated = true;
        monday.frequency = "weekly";
        List<Date[]> april = monday.getAllRepetitionsInAMonth(at("2024-04-10T12:00:00Z"));
        // From Mar 31 Berlin is UTC+2, so 09:00 local, first 08:00Z, becomes 07:00Z.
        assertEquals(at("2024-04-01T07:00:00Z"), april.get(1)[0]);
        assertEquals(at("2024-04-29T07:00:00Z"), april.get(april.size() - 1)[0]);
    }

    @Test
    public void dailySeriesFromTheLastNightOfJanuaryHasAnOccurrenceOnEveryDayOfFebruary() {
        // only the end of the first occurrence (Feb 1, 01:00 in Berlin) lies in February
        List<String> february = starts(series("daily", 1).getAllRepetitionsInAMonth(at("2024-02-15T12:00:00Z")));
        // 2024 is a leap year: the Jan 31 occurrence plus one starting on each of the 29 February
        // days gives 30.
        assertEquals(30, february.size());
        assertEquals("2024-01-31T21:00:00Z", february.get(0));
        // Feb 29, 22:00 in Berlin is 21:00Z.
        assertEquals("2024-02-29T21:00:00Z", february.get(29));
    }

    @Test
    public void anExcludedOccurrenceIsLeftOut() {
        Event event = series("weekly", 1);
        Date february = at("2024-02-15T12:00:00Z");
        // as EventView does when one occurrence is deleted: the pair goes into exclude as text
        event.setNewExclusion(event.getAllRepetitionsInAMonth(february).get(2));

        assertEquals(Arrays.asList("2024-01-31T21:00:00Z", "2024-02-07T21:00:00Z",
                        "2024-02-21T21:00:00Z", "2024-02-28T21:00:00Z"),
                starts(event.getAllRepetitionsInAMonth(february)));
        // the next month is not touched by it
        assertEquals(5, event.getAllRepetitionsInAMonth(at("2024-03-15T12:00:00Z")).size());
    }
}
