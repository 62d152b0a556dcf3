package de.elbetec.gg.home.slides;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.calendar.DatePath;
import de.elbetec.gg.home.slides.calendar.EventPath;
import de.elbetec.gg.home.slides.calendar.InfoPath;
import de.elbetec.gg.home.slides.calendar.LegendPath;
import de.elbetec.gg.home.slides.calendar.MonthPath;
import de.elbetec.gg.home.slides.calendar.RepeatInfoPath;
import de.elbetec.gg.home.slides.event.AddEventController;
import de.elbetec.gg.home.slides.event.EventController;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttonBars.TopButtonBar;
import de.elbetec.gg.ui.buttonBars.TopMonthBar;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.list.ListAdapter;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The month calendar: a month grid with the events and the holidays of the user's states, a colour
 * legend, and below it the events of the selected day. The streams use CalendarCallback, whose
 * mode picks the handler below; subscriptions go into disposables so they end with the view.
 */
public class CalendarView extends NavigatorContentView {

    private static final String TAG = "cal:";
    private final TopButtonBar t_bar;
    private final TopMonthBar monthBar;
    private final ListAdapter adapter = new ListAdapter();
    private final MonthPath monthPath;
    /**
     * The day whose events the list shows; its month is the month shown.
     */
    private Date selectedDay = DateHelper.clearTime(new Date());
    /**
     * Any parcel pushed here reloads the shown month.
     */
    private final u2.d_2<RxParcel> trigger = new u2.d_2<>();

    public CalendarView(Context context) {
        super(context);

        setFlex(1);
        type = Navigator.ContentViewType.calendar;

        t_bar = new TopButtonBar(context);
        t_bar.setIcon(1, "icon_refresh", "");
        t_bar.setIcon(4, "icon_add_filled", "");
        t_bar.view.setElevation(8);
        appendChild(t_bar);

        monthBar = new TopMonthBar(context);
        appendChild(monthBar);

        ListView listView = new ListView(context);
        // No dividers, no cache colour and an empty selector, so rows draw their own spacing and
        // show no highlight when pressed.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickHandler(this, listView, context));

        YLayout listContainer = new YLayout(listView);
        listContainer.setFlex(1);
        appendChild(listContainer);

        monthPath = new MonthPath(context);

        // Refresh: show busy, fetch the events of the last 7 days from the backend, then reload
        // in onCleanRefreshDone, which clears busy.
        f2.b_2 refreshed = new n2.m_2<>(t_bar.iconLbl1.onClick(), new CalendarCallback(this, 7), k2.b_2.d)
                .i(t2.e_2.b)
                .c(CalendarView::refreshEvents)
                .i(e2.c.a());
        // The second callback takes the refresh error; busy is cleared on the success and the
        // error path alike.
        m2.c refreshObserver = new m2.c<>(new CalendarCallback(this, 0), new CalendarCallback(this, 1), k2.b_2.c);
        refreshed.l(refreshObserver);
        disposables.add(refreshObserver);

        addClickObserver(t_bar.iconLblplus, 4);
        addClickObserver(monthBar.iconLbl1, 5);
        addClickObserver(monthBar.iconLbl2, 6);

        m2.c dayObserver = new m2.c<>(new CalendarCallback(this, 8), k2.b_2.e, k2.b_2.c);
        new n2.k_2<>(monthPath.getSubject()).l(dayObserver);
        disposables.add(dayObserver);

        // the busy icon follows the background account updates
        AppService appService = Registry.getInstance().resolve(AppService.class);
        m2.c stateObserver = new m2.c<>(new CalendarCallback(this, 2), k2.b_2.e, k2.b_2.c);
        new n2.p_2<RxParcel>(appService.subject, CalendarView::isLoadingParcel, 0).i(e2.c.a()).l(stateObserver);
        disposables.add(stateObserver);

        m2.c updateObserver = new m2.c<>(new CalendarCallback(this, 3), k2.b_2.e, k2.b_2.c);
        new n2.p_2<RxParcel>(appService.subject, CalendarView::isUpdateParcel, 0).i(e2.c.a()).l(updateObserver);
        disposables.add(updateObserver);

        // Each trigger takes the shown month on the main thread, loads its events and holidays in
        // the background, and rebuilds the list on the main thread.
        f2.b_2 triggered = trigger.r(Registry.getInstance().resolve(UserService.class).getSubject(), CalendarView::attachUser)
                .i(e2.c.a());
        f2.b_2 loaded = new n2.m_2<>(triggered, new CalendarCallback(this, 9), k2.b_2.d)
                .i(t2.e_2.b)
                .c(new CalendarCallback(this, 0))
                .i(e2.c.a());
        m2.c listObserver = new m2.c<>(new CalendarCallback(this, 12), new CalendarCallback(this, 10), k2.b_2.c);
        new n2.m_2<>(loaded, new CalendarCallback(this, 11), k2.b_2.d).l(listObserver);
        disposables.add(listObserver);

        // Pushed after every chain above is built, so the first month loads through them.
        trigger.k(new RxParcel("start"));
    }

    private void addClickObserver(YButton button, int mode) {
        m2.c observer = new m2.c<>(new CalendarCallback(this, mode), k2.b_2.e, k2.b_2.c);
        button.onClick().l(observer);
        disposables.add(observer);
    }

    private static f2.c refreshEvents(YButton button) {
        return new n2.f_2(Registry.getInstance().resolve(BackendService.class).refreshEventsRX(true));
    }

    private static boolean isLoadingParcel(RxParcel parcel) {
        // Both parcels pass; onStateParcel turns busy on only for the starting one. message must
        // not be null.
        return parcel.message.equals("is_loading_updates") || parcel.message.equals("is_loading_updates_finished");
    }

    private static boolean isUpdateParcel(RxParcel parcel) {
        // "hide_legend" is in the list because updateListItems reads that preference on each
        // rebuild.
        return parcel.message.equals("updated_events") || parcel.message.equals("updated_messages")
                || parcel.message.equals("updated_states") || parcel.message.equals("hide_legend");
    }

    private static RxParcel attachUser(RxParcel parcel, User user) {
        // Sets meta on the same parcel and returns it, carrying the latest known user.
        return parcel.setMeta("user", user);
    }

    private void showDay(Date day) {
        // Set before the push, because handleMonthTriggered reads selectedDay when the parcel
        // arrives.
        selectedDay = day;
        trigger.k(new RxParcel("day"));
    }

    /**
     * Another month opens on its first day, or on today in the current month.
     */
    private void showMonth(int months) {
        TimeZone tz = TimeZone.getDefault();
        Date first = DateHelper.addMonth(DateHelper.getStartOfMonth(selectedDay, tz), months, tz);
        Date today = DateHelper.clearTime(new Date(), tz);
        // With months = 1, the next month opens on its first day. If that next month is the
        // current month, today opens instead.
        showDay(first.equals(DateHelper.getStartOfMonth(today, tz)) ? today : first);
    }

    static void onCleanRefreshDone(CalendarView view, Long count) {
        view.t_bar.setBusy(false);
        Log.d(TAG, "events from clean refresh: " + count);
        // A fresh parcel reloads the month with the refreshed events.
        view.trigger.k(new RxParcel("refreshed"));
    }

    static void onCleanRefreshError(CalendarView view, Throwable error) {
        view.t_bar.setBusy(false);
        view.navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), error.getLocalizedMessage()));
    }

    static void onStateParcel(CalendarView view, RxParcel parcel) {
        view.t_bar.setBusy(parcel.message.equals("is_loading_updates"));
    }

    static void onRefreshRequested(CalendarView view, RxParcel parcel) {
        // A new parcel is pushed, because the chain sets meta on it, and the AppService parcel is
        // shared with other subscribers.
        view.trigger.k(new RxParcel(parcel.message));
    }

    /**
     * A new event starts on the selected day at the current hour.
     */
    static void onAddEventClick(CalendarView view, YButton button) {
        // Only the hour is set. With selectedDay at midnight and the time now 14:37, the event
        // starts at 14:00 that day.
        Date start = DateHelper.set(view.selectedDay, Calendar.HOUR_OF_DAY, DateHelper.get(new Date(), Calendar.HOUR_OF_DAY));
        Intent intent = new Intent(view.getContext(), AddEventController.class);
        intent.putExtra("selectedDate", DateHelper.format(start, "yyyyMMddHHmmss"));
        view.navigator.controller.startActivity(intent);
    }

    static void onPrevMonthClick(CalendarView view, YButton button) {
        view.showMonth(-1);
    }

    static void onNextMonthClick(CalendarView view, YButton button) {
        view.showMonth(1);
    }

    static void showBusy(CalendarView view, YButton button) {
        view.t_bar.setBusy(true);
    }

    static void handleDayClicked(CalendarView view, Date day) {
        view.showDay(day);
    }

    /**
     * Runs on the main thread before loading, so the parcel carries the day shown when it was
     * triggered.
     */
    static void handleMonthTriggered(CalendarView view, RxParcel parcel) {
        view.monthBar.setMonthTitle(view.selectedDay);
        // The load reads this day, not selectedDay, so a day change during loading starts its own
        // reload.
        parcel.setMeta("day", view.selectedDay);
    }

    static void onRefreshError(CalendarView view, Throwable error) {
        Log.e(TAG, "could not load the month: " + error.getLocalizedMessage());
    }

    /**
     * Loads the events of the day's month that are not deleted by the user: single events that
     * overlap the month and series with an occurrence in it, each with its children and its number
     * of unread messages; and the holidays of the user's states.
     */
    static f2.c loadEventsForMonth(CalendarView view, RxParcel parcel) {
        User user = parcel.gettMeta("user");
        Date day = parcel.gettMeta("day");
        TimeZone tz = TimeZone.getDefault();
        Date monthStart = DateHelper.getStartOfMonth(day, tz);
        Date monthEnd = DateHelper.getEndOfMonth(day, tz);

        QueryBuilder<Event> query = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
        // deletedByPartner 1 and 3 mark the user's own deletion
        query.where(EventDao.Properties.Start.le(monthEnd),
                query.or(EventDao.Properties.End.ge(monthStart), EventDao.Properties.Repeated.eq(true)),
                EventDao.Properties.DeletedByPartner.notIn(1, 3));
        // The query lets every series through whatever its end, so the month's occurrences decide
        // for series below.
        List<Event> events = new ArrayList<>();
        for (Event event : query.list()) {
            if (event.repeated) {
                ArrayList<Date[]> repetitions = event.getAllRepetitionsInAMonth(day);
                // null for an unknown frequency; the list also holds occurrences of the week before
                if (repetitions == null) continue;
                // A series keeps only its occurrences that match the month, as read later by
                // eventOverlapsRange.
                event.repetitions = new ArrayList<>(ListHelper.filter(repetitions, new DateEventFilter(monthStart, monthEnd, 0)));
            }
            events.add(event);
        }
        events = ListHelper.filter(events, new DateEventFilter(monthStart, monthEnd, 1));
        for (Event event : events) {
            // Relations and the unread count take further queries per event, run as part of this
            // load.
            event.loadRelations();
            QueryBuilder messages = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder();
            messages.where(MessageDao.Properties.EventId.eq(event.id), MessageDao.Properties.IsRead.eq(false),
                    MessageDao.Properties.Deleted.eq(false));
            // count() returns a long.
            event.unreadMessages = (int) messages.count();
        }

        parcel.setMeta("events", events);
        // The parcel must carry the user; the holidays depend on its stateSymbols.
        parcel.setMeta("holidays", Registry.getInstance().resolve(HolidayService.class).getHolidaysOfMonth(day, user.stateSymbols));
        return f2.b_2.g(parcel);
    }

    /**
     * Hands the month's events and holidays to the month grid.
     */
    static void storeEvents(CalendarView view, RxParcel parcel) {
        // The grid's current and selected day both follow the day this load was made for.
        view.monthPath.currentDay = parcel.gettMeta("day");
        view.monthPath.selectedDay = parcel.gettMeta("day");
        // A copy, so the grid does not share the parcel's list.
        view.monthPath.currentEvents = new ArrayList<>((List<Event>) parcel.gettMeta("events"));
        view.monthPath.holidays = parcel.gettMeta("holidays");
    }

    /**
     * The month grid, the legend unless hidden, a hint while no child is connected, then the
     * selected day with its holidays and events; a series is followed by its rule.
     */
    static void updateListItems(CalendarView view, RxParcel parcel) {
        User user = parcel.gettMeta("user");
        Date day = parcel.gettMeta("day");
        TimeZone tz = TimeZone.getDefault();
        // From day 00:00:00 to 23:59:59, taking day at midnight: one day on, minus one second.
        Date dayEnd = DateHelper.addSeconds(DateHelper.addDays(day, 1, tz), -1);

        List<ListPath> items = new ArrayList<>();
        items.add(view.monthPath);
        if (!Filesystem.getSharedPreferences().getBoolean("hide_legend", false)) {
            items.add(new LegendPath());
        }
        // Tapping this hint opens FamilyView, as handled in onListItemClick.
        if (user.connectedChildren().isEmpty()) {
            InfoPath info = new InfoPath();
            info.text = CommonUtils.i18n("no_partner");
            items.add(info);
        }

        DatePath header = new DatePath();
        // Weekday and month names are always German, whatever the device language.
        header.date = DateHelper.format(day, "EEEE, d. MMMM yyyy", Locale.GERMAN, tz);
        items.add(header);

        // Holidays come before the day's events. ListHelper.filter must return a mutable list for
        // addAll.
        List<Event> dayEvents = ListHelper.filter(parcel.gettMeta("holidays"), new DateEventFilter(day, dayEnd, 1));
        dayEvents.addAll(ListHelper.filter(parcel.gettMeta("events"), new DateEventFilter(day, dayEnd, 1)));
        for (Event event : dayEvents) {
            EventPath path = new EventPath();
            path.event = event;
            // Child ids the user does not know map to null and are dropped.
            path.children = ListHelper.filter(ListHelper.map(event.childIds, new UserChildMapper(user, 0)), Objects::nonNull);
            path.user = user;
            // The shown day, not the event's start, so a series opens at the tapped occurrence.
            path.date = day;
            path.unreadMessages = event.unreadMessages;
            items.add(path);
            if (event.repeated) {
                RepeatInfoPath rule = new RepeatInfoPath();
                rule.text = describeRepetition(event);
                items.add(rule);
            }
        }

        view.adapter.setItems(items);
        view.adapter.notifyDataSetChanged();
    }

    /**
     * For example "jede 2. Woche (Mi), endet am 31.12.24"; an interval of 1 is left out.
     */
    private static String describeRepetition(Event event) {
        // A null or 0 interval counts as 1. Interval 2 gives "2." ("jede 2. Woche"), while 1 gives
        // "".
        int interval = (event.interval == null || event.interval == 0) ? 1 : event.interval;
        String[] every = new String[]{interval == 1 ? "" : interval + ".", DateHelper.format(event.start, "EEE", Locale.GERMAN, TimeZone.getDefault())};
        // frequency must not be null. Anything other than daily or yearly, monthly included, reads
        // as weekly.
        String rule = CommonUtils.i18n(event.frequency.equals("daily") ? "repeat_daily_short"
                : event.frequency.equals("yearly") ? "repeat_yearly_short" : "repeat_weekly_short", every);
        if (event.until == null) {
            return rule;
        }
        return rule + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "dd.MM.yy", Locale.GERMAN, TimeZone.getDefault());
    }

    /**
     * An event opens with the day it was tapped on; a holiday opens nothing; the hint opens the
     * family page.
     */
    static void onListItemClick(CalendarView view, ListView listView, Context context, AdapterView parent, View itemView, int position, long id) {
        ListPath path = (ListPath) listView.getItemAtPosition(position);
        if (path instanceof InfoPath) {
            view.navigator.replaceContentView(new FamilyView(context));
        } else if (path instanceof EventPath && ((EventPath) path).event.id != null) {
            EventPath eventPath = (EventPath) path;
            Intent intent = new Intent(context, EventController.class);
            intent.putExtra("id", eventPath.event.id);
            // The day the row was listed under, in the same yyyyMMddHHmmss format as selectedDate.
            intent.putExtra("clickedDate", DateHelper.format(eventPath.date, "yyyyMMddHHmmss"));
            intent.putExtra("deleted", eventPath.event.deleted);
            view.navigator.controller.startActivity(intent);
        }
    }

    static boolean childHasId(Long id, Child child) {
        // Objects.equals lets a null id match a child whose id is null.
        return Objects.equals(child.id, id);
    }

    static boolean childMatchesId(Long id, Child child) {
        return childHasId(id, child);
    }

    /**
     * The name of the user's child with that id, or null for a child the user does not know.
     */
    static String findChildName(User user, Long id) {
        Child child = ListHelper.find(user.children, new ChildFilter(id, 0));
        // Gives null where getChildName gives "" for a child the user does not know.
        return child != null ? child.name : null;
    }

    static String getChildName(User user, Long id) {
        Child child = ListHelper.find(user.children, new ChildFilter(id, 1));
        return child != null ? child.name : "";
    }

    static boolean repetitionOverlapsRange(Date start, Date end, Date[] repetition) {
        // Both ends are inclusive. An occurrence from 09:00 to 10:00 overlaps a range that starts
        // at 10:00.
        return !repetition[0].after(end) && !repetition[1].before(start);
    }

    /**
     * A series overlaps the range through one of its occurrences in repetitions.
     */
    static boolean eventOverlapsRange(Date start, Date end, Event event) {
        if (event.repeated) {
            // Reads the repetitions set by loadEventsForMonth, so for a series it only knows the
            // loaded month.
            return ListHelper.find(event.repetitions, new DateEventFilter(start, end, 0)) != null;
        }
        return repetitionOverlapsRange(start, end, new Date[]{event.start, event.end});
    }

    /**
     * True when the occurrence starts in the range.
     */
    static boolean repetitionInRange(Date start, Date end, Date[] repetition) {
        return DateHelper.isDateBetween(repetition[0], start, end, true);
    }

    public static void onFlyOutButton(CalendarView view, FlyOut flyOut, YButton button) {
        view.navigator.showFlyOut(flyOut);
    }

    private static void styleInfoLayout(YLayout layout) {
        layout.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
        layout.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
        layout.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
    }

    /**
     * Sets the title, shows the bottom bar with the calendar marked, and makes the title bar's
     * right button open an info flyout.
     */
    @Override
    public void onAttachToNavigator(Navigator navigator) {
        super.onAttachToNavigator(navigator);

        navigator.titleBar.setTitle(CommonUtils.i18n("mp_calendar"));
        navigator.titleBar.setRightButtonVisible(true);

        YLayout info = new YLayout(getContext());
        info.configure(CalendarView::styleInfoLayout);
        info.applyStyles("flyout.header");
        YTextView infoText = new YTextView(getContext());
        infoText.setText(CommonUtils.i18n("calendar_info_text"));
        infoText.applyStyles("label");
        info.appendChild(infoText);

        FlyOut flyOut = new FlyOut(FlyOutType.message, "", info);
        // Each attach subscribes the right button again; the subscription lasts until disposables
        // end.
        m2.c infoObserver = new m2.c<>((YButton button) -> onFlyOutButton(this, flyOut, button), k2.b_2.e, k2.b_2.c);
        navigator.titleBar.rightButton.onClick().l(infoObserver);
        disposables.add(infoObserver);

        navigator.setBottomBarEnabled(true);
        // The same name MainController uses for this tab.
        navigator.bottomBar.setCurrent("icon_calendar");
    }
}
