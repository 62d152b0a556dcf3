/*
 * Models a calendar event that is exchanged as JSON, compared by content and expanded from a
 * repeat rule into concrete occurrences for one month. getAllRepetitionsInAMonth reads frequency,
 * interval, until, start and end, parses the exclude string into exclusions, drops excluded pairs
 * and caches its result in repetitions. setNewExclusion and convertArrayTuple write the same
 * exclude format that parseStringToArray reads, so that string, not the exclusions list, carries
 * exclusions between calls. getPartner(User) only finds anything after loadRelations has filled
 * relations from the greenDAO EventToChild table. getJsonRepresentation,
 * restoreFromJsonRepresentation and isSameAs round-trip the shared fields, and isSameAs relies on
 * equals.
 */
package de.elbetec.gg.model;

import android.util.Log;

import de.elbetec.gg.common.db.EventToChildDao;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.query.QueryBuilder;

public class Event {
    /**
     * Cutoff for a series: in the daily and weekly branches a candidate day (at midnight) after it
     * is dropped, in the yearly branch the shifted start is compared; null means no end.
     */
    public Date until;
    /**
     * Serialized exclusions, each written as (start,end); with both dates in yyyyMMddHHmmss;
     * getAllRepetitionsInAMonth and setNewExclusion read this string rather than the exclusions
     * list.
     */
    public String exclude;
    /**
     * getAllRepetitionsInAMonth recognizes daily, weekly, 14days and yearly; any other non-null
     * value makes it return null.
     */
    public String frequency;
    public Long id;
    /**
     * Step in units of the frequency; null or 0 is treated as 1 when occurrences are expanded.
     */
    public Integer interval;
    public Long person;
    public Long serverId;

    public Date created;
    public String title = "";
    public Long author = -1L;
    public Date start = new Date();
    public Date end = new Date();
    public boolean allDay = false;
    public boolean repeated = false;

    /**
     * Rebuilt from exclude at the start of getAllRepetitionsInAMonth and setNewExclusion, so a
     * list set through setExclusions is replaced there.
     */
    public ArrayList<Date[]> exclusions = new ArrayList<>();
    /**
     * Holds the list last computed by getAllRepetitionsInAMonth; it is the same object that call
     * returned.
     */
    public ArrayList<Date[]> repetitions = new ArrayList<>();

    public String notes = "";
    public String type = "";
    public int seckey;

    /**
     * Starts true, so a freshly built event counts as dirty until setDirty(false) is called.
     */
    public boolean dirty = true;
    public boolean deleted = false;
    public byte deletedByPartner = 0;
    public byte status = 0;
    public boolean isRead = true;

    /**
     * Both lists stay empty until loadRelations runs; getPartner(User) reads only the first
     * relation.
     */
    public List<EventToChild> relations = new ArrayList<EventToChild>();
    public List<Long> childIds = new ArrayList<Long>();
    public List<String> stateSymbols = new ArrayList<>();
    public int unreadMessages = 0;

    public Boolean getAllDay() {
        return allDay;
    }

    /**
     * Returns occurrences of this event that fall in the month of dayInMonth, minus exact matches
     * in exclude; empty when not repeated or frequency is null, null for an unknown frequency.
     */
    public ArrayList<Date[]> getAllRepetitionsInAMonth(Date dayInMonth) {
        ArrayList<Date[]> arrayList = new ArrayList<>();

        // Parse String to ArrayList
        this.exclusions = parseStringToArray(exclude);

        // Get First Day from Month
        TimeZone tz = TimeZone.getDefault();
        // firstDay is midnight of the first day of the queried month in the default time zone;
        // every candidate day is an offset j from it.
        Date firstDay = DateHelper.getStartOfMonth(dayInMonth, tz);
        firstDay = DateHelper.clearTime(firstDay, tz);

        // Get Days from Month
        int amountOfDaysInMonth = DateHelper.getAmountOfDaysInMonth(dayInMonth, tz);

        // Duration of the event in seconds; added to each occurrence start so every copy keeps the
        // original length.
        long dateDiff = DateHelper.getDateDiff(start, end, TimeUnit.SECONDS);

        Date calendarStartDate = start;

        // Treating null or 0 as 1 also keeps the modulo below from dividing by zero.
        int interval = (this.interval == null || this.interval == 0) ? 1 : this.interval;


        if (!repeated) {
            return arrayList;
        }

        if (frequency == null) {
            return arrayList;
        }

        switch (frequency) {
            case "daily":

                int day = DateHelper.get(calendarStartDate, Calendar.DAY_OF_MONTH, tz);

                // If the series starts inside this month, scanning begins one day before the start
                // day (j = day - 1 is the start day itself, e.g. start on the 10th gives j = 8,
                // the 9th). Otherwise it begins 7 days before the first of the month, so the
                // result can include occurrences in the last week of the previous month.
                int startIndex = (DateHelper.isDateBetween(start, firstDay, DateHelper.getEndOfMonth(dayInMonth), true)) ? (day - 2) : -7;

                Date calendarCompareDate = DateHelper.clearTime(this.start, tz);

                for (int j = startIndex; j < amountOfDaysInMonth; j++) {
                    Date currDate = DateHelper.addDays(firstDay, j);

                    long hours = DateHelper.getDateDiff(calendarCompareDate, currDate, TimeUnit.HOURS);
                    // Rounding hours to days absorbs 23- or 25-hour days around daylight-saving
                    // changes; e.g. 167 hours gives 6.96, rounded to 7.
                    int days = Math.round(hours / 24f);

                    int remainder = days % interval;

                    // Negative days lie before the series start and are skipped; with interval 3
                    // only days 0, 3, 6, ... from the start qualify.
                    if (days >= 0 && remainder == 0) {
                        boolean isBeyondIntervalEnd = (until != null) && (currDate.after(until));

                        if (isBeyondIntervalEnd) {
                            continue;
                        }

                        // the hour of day is written into Calendar.HOUR
                        Date startWithTimeSet = DateHelper.set(currDate, Calendar.HOUR, DateHelper.get(this.start, Calendar.HOUR_OF_DAY, tz), tz);
                        startWithTimeSet = DateHelper.set(startWithTimeSet, Calendar.MINUTE, DateHelper.get(this.start, Calendar.MINUTE));
                        Date endWithDuration = DateHelper.addSeconds(startWithTimeSet, dateDiff);

                        // An exclusion suppresses an occurrence only when both its start and end
                        // equal the generated pair exactly under Date.equals, to the millisecond;
                        // a pair with another end time does not match.
                        Date[] existingThing = null;
                        for (Date[] entry : exclusions) {
                            if (entry[0].equals(startWithTimeSet)
                                    && entry[1].equals(endWithDuration)) {
                                existingThing = entry;
                            }
                        }

                        if (existingThing == null) {
                            arrayList.add(new Date[]{startWithTimeSet, endWithDuration});
                        }
                    }
                }
                // Stored in repetitions as well as returned.
                repetitions = arrayList;
                return arrayList;
            case "weekly":
            // 14days shares the weekly code, so its step also comes from interval * 7.
            case "14days":


                day = DateHelper.get(calendarStartDate, Calendar.DAY_OF_MONTH, tz);

                startIndex = (DateHelper.isDateBetween(start, firstDay, DateHelper.getEndOfMonth(dayInMonth), true)) ? (day - 2) : -7;

                calendarCompareDate = DateHelper.clearTime(this.start, tz);

                for (int j = startIndex; j < amountOfDaysInMonth; j++) {
                    Date currDate = DateHelper.addDays(firstDay, j, tz);

                    long hours = DateHelper.getDateDiff(calendarCompareDate, currDate, TimeUnit.HOURS);
                    int days = Math.round(hours / 24f);

                    // Step is interval weeks, e.g. interval 2 gives a remainder of 0 every 14
                    // days. As in the daily branch, days before the series start are skipped.
                    int remainder = days % (interval * 7);

                    if (days >= 0 && remainder == 0) {
                        boolean isBeyondIntervalEnd = (until != null) && (currDate.after(until));

                        if (isBeyondIntervalEnd) {
                            continue;
                        }

                        Date startWithTimeSet = DateHelper.set(currDate, Calendar.HOUR, DateHelper.get(this.start, Calendar.HOUR_OF_DAY, tz), tz);
                        startWithTimeSet = DateHelper.set(startWithTimeSet, Calendar.MINUTE, DateHelper.get(this.start, Calendar.MINUTE));
                        Date endWithDuration = DateHelper.addSeconds(startWithTimeSet, dateDiff);

                        Date[] existingThing = null;
                        for (Date[] entry : exclusions) {
                            if (entry[0].equals(startWithTimeSet)
                                    && entry[1].equals(endWithDuration)) {
                                existingThing = entry;
                            }
                        }

                        if (existingThing == null) {
                            arrayList.add(new Date[]{startWithTimeSet, endWithDuration});
                        }
                    }
                }
                repetitions = arrayList;
                return arrayList;
            case "yearly":

                // Calendar months are zero-based; the year offset below is measured from the year
                // of end.
                int startMonth = DateHelper.get(calendarStartDate, Calendar.MONTH, tz);
                int endMonth = DateHelper.get(end, Calendar.MONTH, tz);
                int startYear = DateHelper.get(end, Calendar.YEAR, tz);

                int currMonth = DateHelper.get(dayInMonth, Calendar.MONTH, tz);
                int currYear = DateHelper.get(dayInMonth, Calendar.YEAR, tz);

                // Number of years the event spans, e.g. 1 for an event starting in December and
                // ending in January of the next year.
                int checkYear = DateHelper.get(end, Calendar.YEAR, tz) - DateHelper.get(calendarStartDate, Calendar.YEAR, tz);
                int difference = currYear - startYear;

                // At most one yearly occurrence per call: the queried month must be the start or
                // end month, and the year difference must be a multiple of interval, else the
                // result is empty.
                if (!(startMonth == currMonth || endMonth == currMonth) || difference % interval != 0) {
                    repetitions = arrayList;
                    return arrayList;
                }

                // When only the end month matches, the start moves to currYear - checkYear; e.g.
                // the December-to-January event viewed in January of year Y gets its start in
                // December of Y - 1, so its tail shows in January.
                if (startMonth == currMonth) {
                    calendarCompareDate = DateHelper.set(calendarStartDate, Calendar.YEAR, currYear, tz);
                } else {
                    calendarCompareDate = DateHelper.set(calendarStartDate, Calendar.YEAR, currYear - checkYear, tz);
                }

                boolean isBeyondIntervalEnd = (until != null) && (calendarCompareDate.after(until));

                // Rejects a shifted start after until or before the original start, i.e. a year
                // before the series began.
                if (isBeyondIntervalEnd || calendarCompareDate.before(start)) {
                    repetitions = arrayList;
                    return arrayList;
                }

                // End of this occurrence, derived from the shifted start plus the original
                // duration.
                Date calendarStartWithDuration = DateHelper.addSeconds(calendarCompareDate, dateDiff);

                Date[] existingThing = null;
                for (Date[] entry : exclusions) {
                    if (entry[0].equals(calendarCompareDate)
                            && entry[1].equals(calendarStartWithDuration)) {
                        existingThing = entry;
                    }
                }

                if (existingThing == null) {
                    arrayList.add(new Date[]{calendarCompareDate, calendarStartWithDuration});
                }
                repetitions = arrayList;
                return arrayList;
            default:
                // An unknown frequency returns null and leaves repetitions unchanged.
                return null;
        }
    }

    public Long getAuthor() {
        return author;
    }

    public Date getCreated() {
        return this.created;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public byte getDeletedByPartner() { return deletedByPartner; }

    public Boolean getDirty() {
        return dirty;
    }

    public Date getEnd() {
        return end;
    }

    public String getExclude() {
        return exclude;
    }

    public ArrayList<Date[]> getExclusions() {
        return exclusions;
    }

    public String getFrequency() {
        return frequency;
    }

    public Long getId() {
        return id;
    }

    public Integer getInterval() {
        return interval;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    /**
     * Dates use yyyyMMddHHmmss and booleans are written as the strings "true" or "false", which
     * restoreFromJsonRepresentation accepts alongside real JSON booleans. id, serverId, notes,
     * created, seckey, dirty, isRead and deletedByPartner are not included.
     */
    public String getJsonRepresentation() {
        return JSONBuilder.object()
                .v("title", title)
                .v("start", DateHelper.format(start, "yyyyMMddHHmmss"))
                .v("end", DateHelper.format(end, "yyyyMMddHHmmss"))
                .v("type", type)
                .v("all_day", (allDay ? "true" : "false"))
                .v("repeated", (repeated ? "true" : "false"))
                .v("frequency", frequency)
                .v("interval",interval)
                .v("until", DateHelper.format(until, "yyyyMMddHHmmss"))
                .v("exclude", exclude)
                .v("person", person)
                .v("author", author)
                .v("status", status)
                .v("deleted", (deleted ? "true" : "false"))
                .build().toString();
    }

    public String getNotes() {
        return notes;
    }

    public Partner getPartner(User usr) {
        Log.d("ev:", "got " + relations.size() + " relations");
        // Empty until loadRelations has run, in which case null is returned.
        if(relations.size() > 0){
            // Only the first relation's child is considered.
            long childId = relations.get(0).getChildId();
            UserToChild uc = null;
            for(UserToChild c : usr.relations){
                // Picks the other user linked to the same child, skipping the user passed in.
                if(c.childId == childId && c.userId != usr.id.longValue()){
                    uc = c;
                    break;
                }
            }
            // Returns null when no other user is linked to that child or that user is not among
            // usr.partners.
            if(uc != null){
                // has partner in relation
                for(Partner p: usr.partners){
                    if(p.id.longValue() == uc.userId){
                        return p;
                    }
                }
            }
        }
        return null;
    }

    public Long getPerson() {
        return person;
    }

    public Boolean getRead() {
        return isRead;
    }

    public Boolean getRepeated() {
        return repeated;
    }

    public ArrayList<Date[]> getRepetitions() {
        return repetitions;
    }

    public int getSeckey() {
        return seckey;
    }

    public Long getServerId() {
        return serverId;
    }

    public Date getStart() {
        return start;
    }

    public byte getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the partner of usr whose id equals the given id, or null when the id is null or
     * unmatched; relations are only logged here.
     */
    public Partner getPartner(User usr, Long childId) {
        Log.d("ev:", "got " + relations.size() + " relations");
        if(childId != null){
            for(Partner p: usr.partners){
                if(p.id.equals(childId)){
                    return p;
                }
            }
        }
        return null;
    }

    public Date getUntil() {
        return until;
    }

    /**
     * Splits on ';' and then ','; Java's split drops the trailing empty piece left by the final
     * ';'. Each entry must contain a comma, otherwise index [1] throws. An entry with an empty
     * half, or whose dates DateHelper.parse returns as null, is skipped. Null or empty input gives
     * an empty list.
     */
    private ArrayList<Date[]> parseStringToArray(String data) {
        ArrayList<Date[]> arrayList = new ArrayList<Date[]>();

        if (data == null || data.isEmpty()) return arrayList;

        String[] dateArray = data.split(";");

        for (String date : dateArray) {

            String startDateString = date.split(",")[0].replace("(", "");
            String endDateString = date.split(",")[1].replace(")", "");

            if(startDateString.isEmpty() || endDateString.isEmpty()) {
                continue;
            }

            Date startDate = DateHelper.parse(startDateString, "yyyyMMddHHmmss");
            Date endDate = DateHelper.parse(endDateString, "yyyyMMddHHmmss");

            if (startDate == null || endDate == null) {
                continue;
            }

            Date[] dates = new Date[]{startDate, endDate};
            arrayList.add(dates);
        }

        return arrayList;
    }

    /**
     * Builds a fresh Event from json and compares with equals, so only the fields equals checks
     * matter. A start or end that does not parse stays at the construction time of the fresh
     * Event.
     */
    public boolean isSameAs(String json) {
        Event otherEvent = new Event();
        otherEvent.restoreFromJsonRepresentation(json);
        return this.equals(otherEvent);
    }

    /**
     * Writes the format parseStringToArray reads: each pair becomes (start,end); with a trailing
     * ';', and an empty list gives an empty string.
     */
    public String convertArrayTuple(ArrayList<Date[]> tupleList) {

        String exclude = "";

        for (Date dates[] : tupleList) {
            exclude += "(";

            exclude += DateHelper.format(dates[0], "yyyyMMddHHmmss") + "," + DateHelper.format(dates[1], "yyyyMMddHHmmss");

            exclude += ");";
        }

        return exclude;
    }

    /**
     * Compares content fields only; id, serverId, notes, deleted, dirty, isRead, created and the
     * relation lists are ignored, and hashCode hashes exactly the same set.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return allDay == event.allDay &&
                repeated == event.repeated &&
                Objects.equals(author, event.author) &&
                Objects.equals(frequency, event.frequency) &&
                Objects.equals(interval, event.interval) &&
                Objects.equals(until, event.until) &&
                Objects.equals(exclude, event.exclude) &&
                Objects.equals(person, event.person) &&
                Objects.equals(status, event.status) &&
                Objects.equals(title, event.title) &&
                Objects.equals(start, event.start) &&
                Objects.equals(end, event.end) &&
                Objects.equals(type, event.type);

    }

    @Override
    public int hashCode() {
        return Objects.hash(title, author, start, end, allDay, repeated, frequency, interval, until, exclude, type, person, status);
    }

    public boolean isRepeated() {
        return repeated;
    }

    /**
     * Events of type holiday skip the query and keep their current lists. Otherwise relations is
     * replaced by every EventToChild row whose EventId equals this id, read through the
     * DatabaseService resolved from the Registry, and childIds is rebuilt from those rows.
     */
    public void loadRelations() {
        if (!type.equals("holiday")) {
            EventToChildDao etcDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventToChildDao();

            QueryBuilder<EventToChild> qb = etcDao.queryBuilder();
            qb.where(EventToChildDao.Properties.EventId.eq(id));
            relations = qb.list();

            childIds = new ArrayList<>();
            for (EventToChild etc : relations) {
                childIds.add(etc.getChildId());
            }
        }
    }

    /**
     * Keys present in rep overwrite the current fields; title, type and frequency keep their
     * current value as default, and start, end and until change only when they parse. interval,
     * exclude and person are overwritten with whatever the query yields, author falls back to -1
     * and status to 0.
     */
    public void restoreFromJsonRepresentation(String rep) {
        JSON root = JSON.parse(rep);

        title = root.q("title").stringValue(title);

        Date start = DateHelper.parse(root.q("start").stringValue(), "yyyyMMddHHmmss");
        if(start != null){
            this.start = start;
        }

        Date end = DateHelper.parse(root.q("end").stringValue(), "yyyyMMddHHmmss");
        if(end != null){
            this.end = end;
        }

        type = root.q("type").stringValue(type);

        // Accepts a JSON boolean or the string "true"; a missing key or any other string gives
        // false.
        Boolean bol = root.q("all_day").booleanValue();
        if (bol != null) {
            allDay = bol;
        } else {
            allDay = root.q("all_day").stringValue("false").equals("true");
        }

        bol = root.q("repeated").booleanValue();
        if (bol != null) {
            repeated = bol;
        } else {
            repeated = root.q("repeated").stringValue("false").equals("true");
        }

        frequency = root.q("frequency").stringValue(frequency);
        interval = root.q("interval").integerValue();

        // The local end is reused to parse until; the field end was already set above, and until
        // keeps its old value when this does not parse.
        end = DateHelper.parse(root.q("until").stringValue(), "yyyyMMddHHmmss");
        if(end != null){
            until = end;
        }

        exclude = root.q("exclude").stringValue();
        person = root.q("person").longValue();
        author = root.q("author").longValue(-1L);
        // Unboxes then truncates to a byte, so values above 127 wrap to negatives.
        status = (byte) (long) root.q("status").longValue(0L);

        bol = root.q("deleted").booleanValue();
        if (bol != null) {
            deleted = bol;
        } else {
            deleted = root.q("deleted").stringValue("false").equals("true");
        }
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setAuthor(Long author) {
        this.author = author;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDeletedByPartner(byte deletedByPartner) { this.deletedByPartner = deletedByPartner; }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public void setExclusions(ArrayList<Date[]> arrayList) {
        this.exclusions = arrayList;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setIsRead(Boolean read) {
        isRead = read;
    }

    public void setIsRead(boolean read) {
        isRead = read;
    }

    /**
     * Reparses exclude before appending so the stored string stays the source of truth, then
     * writes the full list back to exclude. There is no duplicate check, so adding a pair twice
     * stores it twice.
     */
    public void setNewExclusion(Date[] stringToArray) {
        this.exclusions = parseStringToArray(this.exclude);

        this.exclusions.add(stringToArray);

        String exclude = convertArrayTuple(this.exclusions);

        this.exclude = exclude;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPerson(Long person) {
        this.person = person;
    }

    public void setRead(Boolean read) {
        isRead = read;
    }

    public void setRepeated(Boolean repeated) {
        this.repeated = repeated;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

    public void setRepetitions(ArrayList<Date[]> repetitions) {
        this.repetitions = repetitions;
    }

    public void setSeckey(int seckey) {
        this.seckey = seckey;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUntil(Date until) {
        this.until = until;
    }
}
