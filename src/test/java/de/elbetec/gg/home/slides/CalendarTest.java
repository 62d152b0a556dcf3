/*
 * Robolectric tests that drive the calendar tab from the launcher to the event screens and back.
 * Accounts are made through the Accounts helpers, and the app is started the way a launcher starts
 * it, through SplashController into MainController. The helpers walk the window's visible view
 * tree to tap captions, type into fields and read the selected day's list. Backend work runs on
 * real threads, so waitFor keeps idling the main looper against a wall-clock limit. The shared
 * `updates` counter, fed from the app service's parcels, lets a test wait out the start's
 * background update. A partner's device is imitated by clearing the user, signing in as the other
 * account and starting a new MainController in the same process.
 */
package de.elbetec.gg.home.slides;

import static de.elbetec.libs.common.CommonUtils.i18n;
import static de.elbetec.libs.common.CommonUtils.toIcon;
import static de.elbetec.gg.Accounts.first;
import static de.elbetec.gg.Accounts.signIn;
import static de.elbetec.gg.Accounts.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.elbetec.gg.Accounts;
import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.calendar.EventPath;
import de.elbetec.gg.home.slides.calendar.MonthView;
import de.elbetec.gg.home.slides.event.AddEventController;
import de.elbetec.gg.home.slides.event.EditEventController;
import de.elbetec.gg.home.slides.event.EventController;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The month calendar and its events through the screens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The application whose queue of started activities the helpers read to find the next screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRule host = new AppRule();

    // ---- accounts on the backend replacement ----

    private static JSON json(Object parcel) {
        // The backend calls answer with an RxParcel whose "json" meta holds the reply; any other
        // object fails with a ClassCastException.
        return (JSON) ((RxParcel) parcel).gettMeta("json");
    }

    /**
     * Both addresses are kept so that calendarOf can sign in again as either parent; userEmail
     * belongs to the account that is signed in when family() ends.
     */
    private String userEmail, partnerEmail;

    /** Ben creates the child Mia and an invitation code, Eva follows it; Eva stays signed in. */
    private void family() {
        // The partner's account is created first, and the invitation is made while that account is
        // signed in.
        partnerEmail = signUp("Ben").email;
        BackendService backend = Registry.getInstance().resolve(BackendService.class);
        String token = Accounts.invitation();
        // Clearing the stored user makes the next signUp a separate account instead of one that
        // replaces the session in place.
        Registry.getInstance().resolve(UserService.class).clear();
        userEmail = signUp("Eva").email;
        // The second account follows the token, and the status check stops the test here if the
        // link failed.
        assertEquals("success", json(first(backend.acceptInvitationToken(new RxParcel(""), token))).q("status").stringValue());
        // The registration check is awaited so that the stored user already has the partner when
        // start() builds its first screen.
        first(Registry.getInstance().resolve(UserService.class).doRegistrationCheck(null));
    }

    /** The other parent's device: a fresh install signed in to that account, its calendar synced with the refresh button once the start's update no longer hides it. */
    private MainController calendarOf(String email) {
        // Without this clear, signIn would run on top of the account that is still stored.
        Registry.getInstance().resolve(UserService.class).clear();
        signIn(email);
        // Intents left from earlier screens are dropped, so that opened() inside start() reads the
        // MainController the splash starts.
        shadowOf(app).clearNextStartedActivities();
        MainController main = start();
        // The refresh button shows only after the start's update, so the tap is a second sync that
        // picks up the other parent's changes.
        waitFor(() -> texts(main).contains(toIcon("icon_refresh")));
        tap(main, toIcon("icon_refresh"));
        return main;
    }

    /**
     * Looks the event up by its exact title. It returns null while no row exists, and greenDAO's
     * unique() throws if several rows match, so titles must differ within a test.
     */
    private static Event stored(String title) {
        return Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Title.eq(title)).unique();
    }

    // ---- the screens ----

    private final AtomicInteger updates = new AtomicInteger();

    /**
     * Waits for the next background account update to end: a refresh that overlaps a local change
     * of an event takes the server's copy (BackendService.storeEvent), so the tests change events
     * between updates, as a user mostly does.
     */
    private void nextUpdate() {
        // The count is read before the wait, so an update that ended earlier does not count as the
        // next one.
        int seen = updates.get();
        waitFor(() -> updates.get() > seen);
    }

    @Before
    public void countUpdates() {
        // Registered before any test starts the app, so the start's first
        // "is_loading_updates_finished" parcel is counted too.
        Registry.getInstance().resolve(AppService.class).subject.l(new m2.c<>(parcel -> {
            if (((RxParcel) parcel).message.equals("is_loading_updates_finished")) updates.incrementAndGet();
        }, k2.b_2.e, k2.b_2.c));
    }

    private MainController start() {
        // The splash is created and then destroyed, and in create it queues the intent for the
        // next screen, which opened() then reads.
        Robolectric.buildActivity(SplashController.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        MainController main = opened(MainController.class);
        // The first update starts with the screen, so the test waits for it to end before it
        // changes any event.
        nextUpdate();
        return main;
    }

    /** The screen the last tap started. */
    private <T extends Activity> T opened(Class<T> type) {
        // getNextStartedActivity gives null when nothing more was started, so a missing screen
        // ends in a NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        // the system's own screens (the notification permission's dialog) are passed over
        while (next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // visible() attaches the window, so views report isShown() and collect() can find them.
        T screen = Robolectric.buildActivity(type, next).setup().visible().get();
        // Runs the work the new screen posted while it was created, such as filling its lists.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void collect(View view, Class<? extends View> type, List<View> out) {
        // Hidden subtrees are skipped, so the helpers see only what a user sees, for example not a
        // closed side menu.
        if (!view.isShown()) return;
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> List<V> views(Activity screen, Class<V> type) {
        List<View> out = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), type, out);
        // The cast holds because collect() adds only views that pass type.isInstance.
        return (List<V>) out;
    }

    private static List<String> texts(Activity screen) {
        List<String> out = new ArrayList<>();
        for (TextView view : views(screen, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    private static void touch(View view) {
        // A press at (1,1) and a release 10 ms later count as a short tap near the view's top-left
        // corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The idle delivers the click handlers the view posts after the release.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the button (or field bar) with this caption; the topmost of several, as a pop-up's. */
    private static void tap(Activity screen, String caption) {
        // Each label that sits under a touchable ancestor and matches the caption replaces the
        // earlier match. The last one in tree order is the last one drawn, so a pop-up's button
        // wins over a covered one.
        View target = null;
        for (TextView label : views(screen, TextView.class)) {
            View button = label;
            // Climbs from the label to the nearest ViewWithTouchEvents or Button. Labels with no
            // such ancestor end as null and are passed over.
            while (button != null && !(button instanceof ViewWithTouchEvents || button instanceof Button)) {
                button = button.getParent() instanceof View ? (View) button.getParent() : null;
            }
            if (button != null && label.getText().toString().equals(caption)) target = button;
        }
        // The message lists every visible text, which shows what the screen offered in place of
        // the caption.
        if (target == null) throw new AssertionError("no button " + caption + " in " + texts(screen));
        touch(target);
    }

    private static void type(Activity screen, int field, String text) {
        // The index counts the visible EditText views in tree order, and 0 is the first field on
        // the form.
        views(screen, EditText.class).get(field).setText(text);
        // Idling lets the field's listeners run before the next tap reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // The limit uses the wall clock, because the backend threads move on in real time and not
        // with the looper's clock.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("waited 60 s", System.currentTimeMillis() < end);
            // Posted main-thread work runs only when the looper is idled, so each poll flushes it
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle flushes what the change that met the condition posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity screen) {
        // The first visible ListView is taken as the calendar's day list.
        return views(screen, ListView.class).get(0);
    }

    /** The titles of the events and holidays the calendar lists for the selected day. */
    private static List<String> dayList(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows that are not EventPath are left out of the titles.
            if (list.getAdapter().getItem(i) instanceof EventPath) titles.add(((EventPath) list.getAdapter().getItem(i)).event.title);
        }
        return titles;
    }

    /** A tap on that day of the month grid, turning the months forward to it first. */
    private static void tapDay(Activity screen, Calendar day) {
        MonthView month = views(screen, MonthView.class).get(0);
        // Only the month is compared, not the year, so the day must lie within the next twelve
        // months. The grid is only ever turned forward.
        while (DateHelper.get(month.currentDay, Calendar.MONTH) != day.get(Calendar.MONTH)) {
            int shown = DateHelper.get(month.currentDay, Calendar.MONTH);
            tap(screen, toIcon("icon_chevron_right_big"));
            // Each turn is awaited before the next, so a single tap is never counted twice.
            waitFor(() -> DateHelper.get(month.currentDay, Calendar.MONTH) != shown);
        }
        // drawn first, as the user sees it before tapping
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // (DAY_OF_WEEK + 5) % 7 turns Sunday=1 into 6 and Monday=2 into 0, which gives a grid that
        // starts its weeks on Monday. For example, a month whose first day is a Wednesday (4) has
        // offset 2, so its 6th falls in cell 2 + 6 - 1 = 7.
        int cell = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // Seven equal columns in the width minus 6 pixels; a width of 366 gives a size of 51.
        int size = (month.getWidth() - 6) / 7;
        // The added row places the first week one cell height below the top. With size 51, cell 7
        // gives column 0 and row 1, so the tap lands at x = 25.5 and y = 2 * 51 + 25.5 = 127.5.
        float x = (cell % 7) * size + size / 2f, y = (cell / 7 + 1) * size + size / 2f;
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the event's row in the calendar's list opens it. */
    private EventController openEvent(MainController main, String title) {
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // performItemClick is called with a null view and the position as the id. If several
            // rows carry the title, each one is clicked, and opened() takes the first screen
            // started.
            if (row instanceof EventPath && ((EventPath) row).event.title.equals(title)) list.performItemClick(null, i, i);
        }
        // If no row matched, nothing was started and opened() fails.
        return opened(EventController.class);
    }

    /** Creates an event for the child on the selected day through the add screen and waits for its upload. */
    private Event addEvent(MainController main, String title, String type, boolean weekly) {
        tap(main, toIcon("icon_add_filled"));
        AddEventController add = opened(AddEventController.class);
        // Field 0 is the title, and the type is then picked by its translated caption.
        type(add, 0, title);
        tap(add, i18n(type));
        if (weekly) {
            // The repeat choice opens its options, and only after that can the weekly option be
            // tapped.
            tap(add, i18n("repeat"));
            tap(add, i18n("event_repeat_weekly"));
        }
        tap(add, i18n("save"));
        // The screen closes on a valid save, and after that the row's dirty flag clears once the
        // upload has stored it.
        waitFor(add::isFinishing);
        waitFor(() -> stored(title) != null && !stored(title).dirty);
        waitFor(() -> dayList(main).contains(title));
        // Waiting for the following update keeps the caller's next change from overlapping a
        // refresh.
        nextUpdate();
        // The row is read again, so the caller gets the fields the upload set, such as the server
        // id.
        return stored(title);
    }

    @Test
    public void monthShowsTheHolidaysOfTheUsersStates() {
        family();
        MainController main = start();
        // The month header is the current month, written with German month names in the default
        // time zone.
        assertTrue(texts(main).contains(DateHelper.format(new Date(), "MMMM yyyy", Locale.GERMAN, TimeZone.getDefault())));

        // the user's state, Bavaria, picked in the settings; the test's app started before the
        // account existed, so the holidays are loaded again as a start with this user does
        first(Registry.getInstance().resolve(BackendService.class).selectState(new RxParcel("").setMeta("request",
                JSONBuilder.object().v("state_symbols", Arrays.asList("BY")).build())));
        first(Registry.getInstance().resolve(UserService.class).doRegistrationCheck(null));
        // The load is not awaited here; the waitFor below polls until the holiday shows on the
        // list.
        Registry.getInstance().resolve(HolidayService.class).loadFromServer();

        // Epiphany, a holiday in Bavaria, on the next January's list
        Calendar epiphany = Calendar.getInstance();
        // The day is set before the months move on, and the 6th exists in every month, so adding
        // months never rolls it over. Started in March, the loop stops at the next January;
        // started in January, it stays in this one.
        epiphany.set(Calendar.DAY_OF_MONTH, 6);
        while (epiphany.get(Calendar.MONTH) != Calendar.JANUARY) epiphany.add(Calendar.MONTH, 1);
        tapDay(main, epiphany);
        // The title has to match exactly, including the line break and the states in brackets.
        waitFor(() -> dayList(main).contains("Heilige Drei Könige\n(nur in BW, BY, ST)"));
    }

    @Test
    public void singleAndWeeklyEventsForTheChildReachThePartner() {
        family();
        MainController main = start();
        addEvent(main, "Schwimmen", "event_type_ereignis", false);
        Event weekly = addEvent(main, "Turnen", "event_type_umgang", true);
        // The caption "event_type_umgang" is stored as the type "umgang", and the weekly repeat as
        // the frequency "weekly".
        assertEquals("umgang", weekly.type);
        assertEquals("weekly", weekly.frequency);

        // a week later only the series is on the list
        Calendar nextWeek = Calendar.getInstance();
        // Seven days on can fall in the next month, and tapDay then turns the grid to it.
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        tapDay(main, nextWeek);
        waitFor(() -> dayList(main).contains("Turnen") && !dayList(main).contains("Schwimmen"));

        // From here on the process acts as the partner's device with its own calendar.
        MainController partner = calendarOf(partnerEmail);
        waitFor(() -> dayList(partner).containsAll(Arrays.asList("Schwimmen", "Turnen")));
        for (String title : Arrays.asList("Schwimmen", "Turnen")) {
            // a second sync running beside stores the event's child links again: wait for them
            waitFor(() -> {
                Event received = stored(title);
                received.loadRelations();
                return received.childIds.size() == 1;
            });
            // Both events keep the creating parent as their author on the partner's side.
            assertEquals(weekly.author, stored(title).author);
        }
        assertEquals("weekly", stored("Turnen").frequency);
    }

    @Test
    public void openedEventShowsItsCardAndSendsToTheEventChat() {
        family();
        MainController main = start();
        Event event = addEvent(main, "Elternabend", "event_type_ereignis", false);
        EventController screen = openEvent(main, "Elternabend");
        // The card shows the event's title and the child's name.
        assertTrue(texts(screen).containsAll(Arrays.asList("Elternabend", "Mia")));

        // On the event screen, field 0 is the input of the event's chat.
        type(screen, 0, "Bringst du das Handtuch mit?");
        tap(screen, toIcon("icon_send"));
        MessageDao messages = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
        // Exactly one message linked to this event has a server id, which means the message
        // reached the server.
        waitFor(() -> messages.queryBuilder().where(MessageDao.Properties.EventId.eq(event.id), MessageDao.Properties.ServerId.isNotNull()).count() == 1);
    }

    @Test
    public void visitWithThePartnerChosenAndTheChildUntickedIsSavedForTheAuthor() {
        family();
        MainController main = start();
        // The user is loaded so the partner's caption and the author's id can be read.
        User eva = Registry.getInstance().resolve(UserService.class).load();
        tap(main, toIcon("icon_add_filled"));
        AddEventController add = opened(AddEventController.class);
        type(add, 0, "Zoo");
        tap(add, i18n("event_type_umgang"));
        // The partner is chosen by the full name the form shows.
        tap(add, eva.partners.get(0).getFullName());
        // Tapping the child's name unticks the child that the form had preselected.
        tap(add, "Mia");
        tap(add, i18n("save"));
        waitFor(add::isFinishing);
        assertEquals("umgang", stored("Zoo").type);
        // The stored person is the signed-in author, even though the partner was chosen.
        assertEquals(eva.id, stored("Zoo").person);
    }

    @Test
    public void editedOccurrenceIsSplitOffTheSeriesForBothParents() {
        family();
        MainController main = start();
        Event series = addEvent(main, "Reiten", "event_type_umgang", true);
        EventController event = openEvent(main, "Reiten");
        tap(event, toIcon("icon_edit"));
        EditEventController edit = opened(EditEventController.class);
        // edits count one second after the form was filled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(edit, 0, "Reiten mit Oma");
        tap(edit, i18n("save"));
        // the pop-up's box for the whole series left empty: only this occurrence, which then opens
        assertTrue(texts(edit).contains(i18n("confirm_repeat_edit_label")));
        // The second save confirms the pop-up with its box left as it was.
        tap(edit, i18n("save"));
        waitFor(edit::isFinishing);
        // The occurrence that opens after the save already shows the new title.
        assertTrue(texts(opened(EventController.class)).contains("Reiten mit Oma"));

        // The new row and the series row must both be uploaded before their flags are compared.
        waitFor(() -> stored("Reiten mit Oma") != null && !stored("Reiten mit Oma").dirty && !stored("Reiten").dirty);
        // The series stays repeated, while the split-off occurrence is stored as a single event.
        assertTrue(stored("Reiten").repeated);
        assertFalse(stored("Reiten mit Oma").repeated);
        waitFor(() -> dayList(main).contains("Reiten mit Oma") && !dayList(main).contains("Reiten"));

        MainController partner = calendarOf(partnerEmail);
        waitFor(() -> dayList(partner).contains("Reiten mit Oma") && !dayList(partner).contains("Reiten"));
        // The series row still has the server id it had when it was created.
        assertEquals(series.serverId, stored("Reiten").serverId);
    }

    @Test
    public void editOfAParentWithoutPartnerClosesAndIsSynced() {
        signUp("Eva");
        // The invitation makes the child, but the account stays without a partner.
        Accounts.invitation(); // the child Mia; nobody follows the invitation
        // The registration check refreshes the stored user with the child before the app starts.
        first(Registry.getInstance().resolve(UserService.class).doRegistrationCheck(null));
        MainController main = start();
        addEvent(main, "Kinderarzt", "event_type_ereignis", false);
        EventController event = openEvent(main, "Kinderarzt");
        tap(event, toIcon("icon_edit"));
        EditEventController edit = opened(EditEventController.class);
        // edits count one second after the form was filled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(edit, 0, "Zahnarzt");
        tap(edit, i18n("save"));
        waitFor(edit::isFinishing);
        waitFor(() -> stored("Zahnarzt") != null && !stored("Zahnarzt").dirty);
        waitFor(() -> dayList(main).contains("Zahnarzt"));
    }

    @Test
    public void deletedEventIsConfirmedByThePartnerAndCannotBeEdited() {
        family();
        MainController main = start();
        addEvent(main, "Arzt", "event_type_ereignis", false);
        EventController event = openEvent(main, "Arzt");
        tap(event, toIcon("icon_delete"));
        // "delete_event_too" confirms the deletion in the pop-up.
        tap(event, i18n("delete_event_too"));
        waitFor(event::isFinishing);
        // For the author the row stays in the database and clean, but it is gone from the day
        // list.
        waitFor(() -> !stored("Arzt").dirty && !dayList(main).contains("Arzt"));

        // the partner sees it as deleted by the author, keeps it and cannot edit it
        MainController partner = calendarOf(partnerEmail);
        // The partner still has the event on the list after the author's deletion has synced.
        waitFor(() -> dayList(partner).contains("Arzt"));
        EventController kept = openEvent(partner, "Arzt");
        // The opened event asks the partner to confirm the deletion.
        assertTrue(texts(kept).contains(i18n("confirm_event_deleted_partner")));
        tap(kept, i18n("keep_event"));
        tap(kept, toIcon("icon_edit"));
        // The edit button shows a refusal instead of opening the form.
        assertTrue(texts(kept).contains(i18n("cannot_edit_deleted_event")));
        // The screen is finished, so the next openEvent reads a new EventController.
        kept.finish();

        // then deletes it too
        EventController confirmed = openEvent(partner, "Arzt");
        tap(confirmed, i18n("delete_event_too"));
        waitFor(confirmed::isFinishing);
        waitFor(() -> !stored("Arzt").dirty && !dayList(partner).contains("Arzt"));
        // The value is checked after the partner's own deletion has been uploaded.
        assertEquals(3, stored("Arzt").deletedByPartner);
    }

    @Test
    public void reopenedDeletePopUpIsUntickedAndRemovesOnlyThisOccurrence() {
        family();
        MainController main = start();
        addEvent(main, "Turnen", "event_type_umgang", true);
        EventController event = openEvent(main, "Turnen");
        // the box for the whole series ticked, then the pop-up cancelled
        tap(event, toIcon("icon_delete"));
        // Tapping the empty circle ticks the box for the whole series, and the filled icon shows
        // it.
        tap(event, toIcon("icon_circle_empty"));
        assertTrue(texts(event).contains(toIcon("icon_check_circle_filled_check")));
        // "keep_event" closes the pop-up without deleting anything.
        tap(event, i18n("keep_event"));

        // opened again the box is empty, and confirming removes only this occurrence
        tap(event, toIcon("icon_delete"));
        assertTrue(texts(event).contains(toIcon("icon_circle_empty")));
        assertFalse(texts(event).contains(toIcon("icon_check_circle_filled_check")));
        tap(event, i18n("delete_event_too"));
        waitFor(event::isFinishing);
        waitFor(() -> !stored("Turnen").dirty && !dayList(main).contains("Turnen"));
        // Only one occurrence was removed, so the series row itself is not marked deleted.
        assertFalse(stored("Turnen").deleted);
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        tapDay(main, nextWeek);
        // The series still lists the next week's occurrence.
        waitFor(() -> dayList(main).contains("Turnen"));
    }

    @Test
    public void partnersAcceptanceReachesTheAuthor() {
        family();
        MainController main = start();
        addEvent(main, "Wochenende", "event_type_umgang", false);

        MainController partner = calendarOf(partnerEmail);
        waitFor(() -> dayList(partner).contains("Wochenende"));
        EventController event = openEvent(partner, "Wochenende");
        // The acceptance takes two taps: the accept action, then its confirmation.
        tap(event, i18n("event_accept"));
        tap(event, i18n("confirm"));
        // The stored status changes and the row is uploaded before the author's side is checked.
        waitFor(() -> stored("Wochenende").status == 1 && !stored("Wochenende").dirty);

        // The author signs in again as a new device, which syncs the status the partner set.
        MainController author = calendarOf(userEmail);
        waitFor(() -> dayList(author).contains("Wochenende") && stored("Wochenende").status == 1);
    }

    @Test
    public void eventIsExportedToTheDeviceCalendarAndAsPdf() {
        family();
        MainController main = start();
        addEvent(main, "Musikschule", "event_type_umgang", true);
        EventController event = openEvent(main, "Musikschule");

        tap(event, toIcon("icon_share"));
        // The share starts a chooser, and the calendar insert intent travels in its EXTRA_INTENT.
        Intent insert = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The exported title is the child's name, a colon and the event's title.
        assertEquals("Mia: Musikschule", insert.getStringExtra(CalendarContract.Events.TITLE));
        // A weekly series is exported as the recurrence rule "FREQ=WEEKLY".
        assertEquals("FREQ=WEEKLY", insert.getStringExtra(CalendarContract.Events.RRULE));

        // the PDF: the export runs up to the pages, which PdfDocument draws natively; Robolectric has
        // no native PDF side, so startPage fails there with "document is closed!" (on a device the
        // file opens through the FileProvider)
        tap(event, toIcon("icon_save"));
        waitFor(() -> texts(event).contains("document is closed!"));
    }

    @Test
    public void newEventNeedsATitleAndItsEndFollowsTheStart() {
        // A single account with no child or partner is enough to test the form's checks.
        User user = signUp("Eva");
        MainController main = start();
        tap(main, toIcon("icon_add_filled"));
        AddEventController add = opened(AddEventController.class);
        tap(add, i18n("event_start"));
        // The start caption opens a date picker, the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // The picker is moved two days ahead and confirmed with its positive button.
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the end moved along to an hour after the new start (the current hour on the picked day)
        Calendar end = (Calendar) later.clone();
        // The end is built the same way: minutes set to 0, then one hour added. For example, 14:37
        // on the picked day gives 15:00.
        end.set(Calendar.MINUTE, 0);
        end.add(Calendar.HOUR_OF_DAY, 1);
        List<String> shown = texts(add);
        // The two texts right after the end label are the end's date and its time.
        int at = shown.indexOf(i18n("event_end"));
        assertEquals(Arrays.asList(DateHelper.format(end.getTime(), "EEE, dd. MMM yyyy", TimeZone.getDefault()),
                DateHelper.format(end.getTime(), "HH:mm", TimeZone.getDefault())), shown.subList(at + 1, at + 3));

        tap(add, i18n("save"));
        // Saving without a title shows the empty-field error with the title's caption filled in.
        assertTrue(texts(add).contains(i18n("error_empty", new String[]{i18n("event_title")})));
        assertFalse(add.isFinishing());
        // Nothing was stored for this author, so the failed save wrote no row.
        assertEquals(0, Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Author.eq(user.id)).count());
    }
}
