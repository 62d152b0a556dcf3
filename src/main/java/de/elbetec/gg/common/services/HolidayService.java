/*
 * Keeps the list of public and school holidays as Event objects and answers which of them touch a
 * given month for given states. The list is loaded lazily from a JSON file in the app's files
 * directory. When that yields nothing, a background request to BackendService is started. The
 * reply replaces the list, is written back to the file with a save timestamp, and is announced
 * through AppService as an updated_states parcel. Until that reply arrives, callers see the empty
 * list.
 */
package de.elbetec.gg.common.services;

import android.app.Application;
import android.util.Log;

import de.elbetec.gg.model.Event;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import observables.ClickObservable;

import disposal.DisposableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import observers.ClickSubscriber;

import operators.ConcatOperator;

import schedulers.WorkSchedulers;

import functions.ClickEvents;

public class HolidayService {
    private final String TAG = "HolidayService";

    private static final String filename = "holidays.json";
    /**
     * Volatile so that the double-checked locking in the constructor and in getHolidays publishes
     * the list. It is also replaced when the server reply arrives.
     */
    private volatile List<Event> holidays;
    private final DisposableSet disposables = new DisposableSet();

    public HolidayService() {
        // The field is still null here, so this always loads from the file, and it starts the
        // server request if the file gave no holidays.
        if (holidays == null) {
            synchronized (this) {
                if (holidays == null) {
                    holidays = loadHolidays();
                    if (holidays.isEmpty()) {
                        loadFromServer();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the Application cannot be obtained, and callers then skip reading and
     * writing the file.
     */
    private String getPathToFile() {
        Application application;
        try {
            application = CommonUtils.getApplicationUsingReflection();
            File dir = application.getApplicationContext().getFilesDir();
            return new File(dir, filename).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the event's symbols before retainAll so that the event itself is not modified. For
     * example, event {by, he} and states {he} leave {he}, so the result is true. An empty state
     * set gives false.
     */
    public static boolean containsAnyStateSymbol(Set<String> stateSymbols, Event event) {
        Set<String> symbols = new HashSet<>(event.stateSymbols);
        symbols.retainAll(stateSymbols);
        return symbols.size() > 0;
    }

    private void storeServerHolidays(RxParcel parcel) {
        JSON json = parcel.gettMeta("json");
        if (json != null && json.type != JSON.Type.NULL) {
            Log.d(TAG, "holidays server response: " + json.toString());
            // The new list replaces the old one before the file is written, and the AppService
            // notice goes out last.
            holidays = parseHolidays(json);
            saveHolidays(json);
            Registry.getInstance().resolve(AppService.class).send(new RxParcel("updated_states"));
        }
    }

    private ClickObservable parseHolidaysJSON(JSON json, RxParcel parcel) {
        return new ConcatOperator(ClickObservable.just(parcel), item -> passThroughParcel((RxParcel) item), 1);
    }

    private void saveHolidays(JSON json) {
        // The JSON is stamped with saved_date in place, and loadHolidays uses this stamp to expire
        // the file.
        if (getPathToFile() != null && json.type != JSON.Type.NULL) {
            json.put("saved_date", DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            Filesystem.writeFileContent(this.getPathToFile(), json.toString());
        }
    }

    /**
     * Once the field is set, even to an empty list, it is not reloaded here, so the list stays
     * empty until the server reply replaces it.
     */
    public List<Event> getHolidays() {
        if (holidays == null) {
            synchronized (this) {
                if (holidays == null) {
                    holidays = loadHolidays();
                    if (holidays.isEmpty()) {
                        loadFromServer();
                    }
                }
            }
        }
        return holidays;
    }

    /**
     * Filters by state first, then compares dates with the time of day cleared in the default time
     * zone.
     */
    public ArrayList<Event> getHolidaysOfMonth(Date month , List<String> stateSymbols) {
        ArrayList<Event> result = new ArrayList<>();

        Set<String> symbols = new HashSet<>(stateSymbols);
        List<Event> filteredHolidays = ListHelper.filter(this.getHolidays(), event -> containsAnyStateSymbol(symbols, event));

        for (Event h : filteredHolidays) {
            TimeZone tz = TimeZone.getDefault();
            Date monthStart = DateHelper.getStartOfMonth(month, tz);
            Date monthEnd = DateHelper.getEndOfMonth(month, tz);
            Date hStart = DateHelper.clearTime(h.start, tz);
            Date hEnd = DateHelper.clearTime(h.end, tz);

            // && binds tighter than ||, so there are three alternatives: the start lies within
            // [monthStart, monthEnd), the end lies within [monthStart, monthEnd], or the holiday
            // spans the whole month. For example, a holiday from 28 December to 3 January matches
            // January by its end and December by its start.
            if (
                    // normal order
                    (hStart.equals(monthStart) || hStart.after(monthStart)) && hStart.before(monthEnd) ||
                    (hEnd.before(monthEnd) || hEnd.equals(monthEnd)) && !hEnd.before(monthStart) ||
                    // extended order (up&down)
                    (hStart.before(monthStart) && hEnd.after(monthEnd))
            ) {
                result.add(h);
            }
        }
        return result;
    }

    public void loadFromServer() {
        // The request runs on the computation scheduler, and the subscription is kept in
        // disposables. Only the success callback touches the list.
        ClickObservable source = Registry.getInstance().resolve(BackendService.class)
                .getHolidays(new RxParcel("holidays"))
                .subscribeOn(WorkSchedulers.COMPUTATION);
        ClickSubscriber subscriber = new ClickSubscriber(
                parcel -> onServerHolidaysReceived(this, (RxParcel) parcel),
                ClickEvents.ON_ERROR,
                ClickEvents.ON_COMPLETE);
        source.subscribe(subscriber);
        disposables.add(subscriber);
    }

    /**
     * Returns an empty list when the path, file or JSON is missing, or when the file was saved
     * three or more months ago. For example, a file saved on 10 January is used until 10 April.
     */
    public List<Event> loadHolidays() {
        List<Event> res = new ArrayList<>();

        if (getPathToFile() != null) {
            String content = Filesystem.getFileContent(getPathToFile());
            if (content != null) {
                JSON json = JSON.parse(content);
                if (json.type != JSON.Type.NULL) {
                    Date savedDate = DateHelper.parse(json.getChild("saved_date").toString(), "yyyyMMddHHmmss");
                    if (new Date().before(DateHelper.addMonth(savedDate, 3))) {
                        res = parseHolidays(json);
                    }
                }
            }
        }

        return res;
    }

    public static RxParcel passThroughParcel(RxParcel parcel) {
        return parcel;
    }

    private static void onServerHolidaysReceived(HolidayService service, RxParcel parcel) {
        service.storeServerHolidays(parcel);
    }

    /**
     * Public holidays become one-hour events, with end set to start plus 3600 seconds. The states
     * list fills stateSymbols, and nationwide defaults to true. A non-nationwide holiday gets its
     * states appended in upper case, so name X with states by and bw becomes X, then a line break,
     * then (nur in BY, BW).
     */
    public List<Event> parseHolidays(JSON json) {
        ArrayList<Event> holidays = new ArrayList<>();

        if (json.type != JSON.Type.NULL) {

            List<JSON> nationwideHolidays = json.getChild("holidays").array();
            for (JSON jsonHoliday : nationwideHolidays) {
                Event h = new Event();
                h.type = "holiday";
                h.notes = "Feiertag";
                h.start = DateHelper.parse(jsonHoliday.getChild("date").stringValue(), "yyyy-MM-dd");
                h.end = DateHelper.addSeconds(h.start, 60 * 60);
                for (JSON state : jsonHoliday.getChild("states").array()) {
                    h.stateSymbols.add(state.getChild("symbol").stringValue());
                }
                Boolean isNationwide = jsonHoliday.getChild("nationwide").booleanValue(true);

                if (isNationwide) {
                    h.title = jsonHoliday.getChild("name").stringValue("Ferien / Feiertag");
                } else {
                    h.title = jsonHoliday.getChild("name").stringValue("Ferien / Feiertag") + "\n(nur in " + String.join(", ", h.stateSymbols).toUpperCase() + ")";
                }

                holidays.add(h);
            }

            List<JSON> schoolHolidays = json.getChild("school_holidays").array();
            // School holidays yield one Event per period of each state entry. A period is dropped
            // when either of its dates fails to parse.
            for (JSON jsonHoliday : schoolHolidays) {
                JSON state = jsonHoliday.getChild("state");
                for (JSON period : jsonHoliday.getChild("holiday_periods").array()) {
                    Date start = DateHelper.parse(period.getChild("start").stringValue(), GGConstants.jsonFormat);
                    Date end = DateHelper.parse(period.getChild("end").stringValue(), GGConstants.jsonFormat);
                    if (start != null && end != null) {
                        Event h = new Event();
                        h.type = "holiday";
                        h.notes = "Ferien";
                        h.stateSymbols.add(state.getChild("symbol").stringValue());
                        h.title = jsonHoliday.getChild("name").stringValue("Ferien / Feiertag") + " in " + state.getChild("symbol").stringValue().toUpperCase();
                        h.start = start;
                        h.end = end;
                        holidays.add(h);
                    }
                }
            }
        }

        return holidays;
    }
}
