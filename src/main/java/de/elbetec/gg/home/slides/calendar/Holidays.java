/*
 * Keeps a hard-coded list of named holiday periods as Event objects of type "holiday" and answers
 * which of them touch a given month. The constructor fills the list in chronological order and
 * parses each bound from a yyyyMMddHHmmss string in the device's default time zone.
 * getHolidaysOfMonth filters that list, and setHolidays can replace it completely.
 */
package de.elbetec.gg.home.slides.calendar;

import de.elbetec.gg.model.Event;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Holidays {
	/**
	 * This field is public, and getHolidays returns the same list object, so any caller's changes
	 * show up in later month queries.
	 */
	public ArrayList<Event> holidays;

	public Holidays() {
		holidays = new ArrayList<>();

		// The same variable is reused for every entry, but a new Event is created before each add,
		// so the list holds distinct objects.
		Event today = new Event();
		today.title = "Sommerferien";
		today.start = parseDate("20200727030000");
		today.end = parseDate("20200907190000");
		// EventCell checks the type "holiday" to show notes instead of times and to skip the
		// deleted styling.
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Herbstferien";
		today.start = parseDate("20201031030000");
		today.end = parseDate("20201106190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Weihnachtsferien";
		today.start = parseDate("20201223030000");
		today.end = parseDate("20210109190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Frühjahrsferien";
		today.start = parseDate("20210215030000");
		today.end = parseDate("20210219190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Osterferien";
		today.start = parseDate("20210329030000");
		today.end = parseDate("20210410190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Pfingstferien";
		today.start = parseDate("20210525030000");
		today.end = parseDate("20210604190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Sommerferien";
		today.start = parseDate("20210730030000");
		today.end = parseDate("20210913190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Herbstferien";
		today.start = parseDate("20211101030000");
		today.end = parseDate("20211105190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Weihnachtsferien";
		today.start = parseDate("20211224030000");
		today.end = parseDate("20220108190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Frühjahrsferien";
		today.start = parseDate("20220228030000");
		today.end = parseDate("20220304190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Osterferien";
		today.start = parseDate("20220411030000");
		today.end = parseDate("20220423190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Pfingstferien";
		today.start = parseDate("20220607030000");
		today.end = parseDate("20220618190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Sommerferien";
		today.start = parseDate("20220801030000");
		today.end = parseDate("20220912190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Herbstferien";
		today.start = parseDate("20221031030000");
		today.end = parseDate("20221104190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Weihnachtsferien";
		today.start = parseDate("20221224030000");
		today.end = parseDate("20230107190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Frühjahrsferien";
		today.start = parseDate("20230220030000");
		today.end = parseDate("20230224190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Osterferien";
		today.start = parseDate("20230403030000");
		today.end = parseDate("20230415190000");
		today.type = "holiday";
		holidays.add(today);

		today = new Event();
		today.title = "Pfingstferien";
		today.start = parseDate("20230530030000");
		today.end = parseDate("20230609190000");
		today.type = "holiday";
		holidays.add(today);
	}
	/**
	 * The pattern expects 14 digits, from year down to seconds. It is read in the default time
	 * zone, so the same string gives different instants on devices set to different zones.
	 */
	private Date parseDate(String dateString){
		return DateHelper.parse(dateString, "yyyyMMddHHmmss", TimeZone.getDefault());
	}
	public ArrayList<Event> getHolidays() {
		return this.holidays;
	}

	/**
	 * Only whole days are compared, because the holiday bounds are cleared of their time. A
	 * holiday is kept if it starts inside the month, ends inside it, or spans it. The else-if
	 * chain adds each holiday at most once. Example for a 30-day month: a holiday from day 20 of
	 * the previous month to day 5 fails the first test and passes the second. One that runs from
	 * the previous month into the next passes only the third.
	 */
	public ArrayList<Event> getHolidaysOfMonth(Date date) {

		ArrayList<Event> holidaysOfMonth = new ArrayList<>();
		for ( Event holiday : this.holidays) {
			// The month bounds come from the same default time zone used for parsing and clearing,
			// so the comparisons line up.
			Date startOfMonth = DateHelper.getStartOfMonth(date, TimeZone.getDefault());
			Date endOfMonth = DateHelper.getEndOfMonth(date, TimeZone.getDefault());

			Date holiday_start = DateHelper.clearTime(holiday.start, TimeZone.getDefault());
			Date holiday_end = DateHelper.clearTime(holiday.end, TimeZone.getDefault());
			if( (holiday_start.equals(startOfMonth) || holiday_start.after(startOfMonth)) && holiday_start.before(endOfMonth)) {
				holidaysOfMonth.add(holiday);
			}else if( (holiday_end.before(endOfMonth) || holiday_end.equals(endOfMonth)) && !holiday_end.before(startOfMonth)) {
				holidaysOfMonth.add(holiday);
			}else if( (holiday_start.before(startOfMonth) ) && holiday_end.after(endOfMonth)) {
				holidaysOfMonth.add(holiday);
			}

		}
		return holidaysOfMonth;
	}
	/**
	 * Stores the given list itself, so later changes to it affect the results of
	 * getHolidaysOfMonth.
	 */
	public void setHolidays(ArrayList<Event> holidays) {
		this.holidays = holidays;
	}
}
