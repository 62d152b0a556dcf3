/*
 * Drives the app's background work end to end against the backend replacement. linkPartner builds
 * the pair of accounts: Anna is the device's user, and Ben acts only through asPartner with his
 * own token. startApp opens the app the way the launcher would, and push hands a message to a
 * freshly created messaging service. Each test then pumps the main looper with await until the
 * expected effect shows. The shared clock is installed before each test and moved by the ticker;
 * clockRuns(false) must follow a clockRuns(true), because cancelling uses the stored future.
 */
package de.elbetec.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.elbetec.gg.Accounts.first;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.push.MessagingService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.calendar.EventPath;
import de.elbetec.gg.home.slides.event.EventController;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the app does unasked: account updates, the sync queue, the push token
 * and received pushes, against the backend replacement. The partner acts from another device (the
 * server's routes with the partner's own token); the test plays Android's part in delivering pushes.
 * The app's timers run on a TestScheduler (RxJava's computation hook) whose clock a ticker thread
 * moves on a second every 5 ms while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BackendService backend = Registry.getInstance().resolve(BackendService.class);
    private final TestScheduler clock = new TestScheduler();
    /**
     * One thread, so two advances never overlap; the actions that fall due run on this thread, not
     * on the main looper.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    /**
     * The future of the running schedule, kept only so that clockRuns(false) can cancel it.
     */
    private ScheduledFuture<?> ticking;
    private User me;
    private Long childId, partnerId;
    private String partnerToken;

    @Rule
    public final AppRule host = new AppRule();

    @Before
    public void clockOfTheTest() {
        // Every computation scheduler the app asks for is this same clock, so its timers and
        // intervals fire only when the ticker or a test moves it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // At one simulated second per 5 ms, one minute of app time passes in about 300 ms of real
        // time.
        clockRuns(true);
    }

    @After
    public void realClock() {
        ticker.shutdownNow();
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private void clockRuns(boolean runs) {
        if (runs) {
            // TestScheduler.advanceTimeBy runs the actions that fall due on the calling thread,
            // which here is the ticker thread.
            ticking = ticker.scheduleAtFixedRate(() -> clock.advanceTimeBy(1, TimeUnit.SECONDS), 5, 5, TimeUnit.MILLISECONDS);
        } else {
            // With false, a tick that is already running still finishes, so the clock can move one
            // more second after this call.
            ticking.cancel(false);
        }
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each round, so a condition that already holds returns
        // without idling. The 30 s limit is wall-clock time, not the test clock.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever the app's background threads posted to the main thread, such as the UI
            // updates that the conditions look for.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private static JSON json(Object parcel) {
        return (JSON) ((RxParcel) parcel).gettMeta("json");
    }

    private static RxParcel request(JSON body) {
        return new RxParcel("").setMeta("request", body);
    }

    /** A request of the partner from another device. */
    private JSON asPartner(String method, String path, Object body) {
        // The partner's token goes in as access_token, so the request is made as Ben, not as the
        // user stored on the device; the call is synchronous and returns the parsed reply.
        return json(backend.performSyncJSONRequest(method, path, new RxParcel("").setMeta("access_token", partnerToken).setMeta("request", body)));
    }

    /** Anna, on this device, invites Ben to their child; Ben signs up and follows the invitation on his device. */
    private void linkPartner() {
        me = Accounts.signUp("Anna");
        childId = json(first(backend.createChild(request(JSONBuilder.object()
                .v("child", JSONBuilder.object().v("name", "Mia").v("encrypted_key", "").build()).build())))).q("child").q("id").longValue();
        String token = json(first(backend.createInvitationToken(request(JSONBuilder.object()
                .v("children", JSONBuilder.object().v("ids", Arrays.asList(childId)).build()).build())))).q("token").stringValue();
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        // The backend server is only started once, so accounts pile up across tests; nanoTime
        // keeps each run's address unique.
        String email = "ben." + System.nanoTime() + "@example.org";
        first(auth.register(request(JSONBuilder.object().v("user", JSONBuilder.object().v("first_name", "Ben")
                .v("last_name", "Muster").v("password", Accounts.PASSWORD).v("email", email).build()).build())));
        JSON ben = json(first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("auth_by", "password").v("email", email).v("password", Accounts.PASSWORD).build()).build())))).q("user");
        partnerToken = ben.q("accessToken").stringValue();
        partnerId = ben.q("id").longValue();
        // Ben's user record is set up with empty metadata and public key before he follows the
        // invitation; after that, both accounts share the child.
        asPartner("POST", "api/v1/user", JSONBuilder.object().v("metadata", "").v("public_key", "").build());
        asPartner("GET", "api/v1/children/follow_invitation?token=" + token, null);
    }

    /** The partner adds an event for the child, now; returns its id on the server. */
    private long partnerEvent(String title) {
        // The Event exists only to produce the notes JSON through getJsonRepresentation; the id
        // returned is the server's id from the reply, not a local one.
        Event event = new Event();
        event.title = title;
        event.author = partnerId;
        return asPartner("POST", "api/v1/events", JSONBuilder.object()
                .v("event", JSONBuilder.object().v("notes", event.getJsonRepresentation()).build())
                .v("children_ids", Arrays.asList(childId)).build()).q("event").q("id").longValue();
    }

    /** As Android starts the app (notifications allowed): the launcher, which goes on to the main screen. */
    private ActivityController<MainController> startApp() {
        // Granted up front, because otherwise the main screen first asks for these permissions
        // (see MainControllerTest).
        shadowOf(app).grantPermissions(GGConstants.NOTIFICATION_PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashController.class, launcher).create().destroy();
        ActivityController<MainController> main = Robolectric.buildActivity(MainController.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** As Android delivers a push: to a MessagingService the service lifecycle created. */
    private static void push(String type, long id, String alert) {
        Bundle bundle = new Bundle();
        // The bundle carries the same keys a delivered FCM message has; type, id and alert are the
        // data fields the app reads.
        bundle.putString("from", "4711");
        bundle.putString("google.message_id", "0:1");
        bundle.putString("type", type);
        bundle.putString("id", String.valueOf(id));
        bundle.putString("alert", alert);
        // A new service instance per push, taken through create() so that its onCreate has run, as
        // it would have in Android's service lifecycle.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static boolean calendarShows(MainController main, String title) {
        // Relies on the calendar list being the third child of CalendarView. Rows that are not
        // EventPath are skipped.
        ListView list = (ListView) ((CalendarView) main.navigator.content).children.get(2).view;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof EventPath && title.equals(((EventPath) list.getItemAtPosition(i)).event.title)) {
                return true;
            }
        }
        return false;
    }

    private static EventDao events() {
        return Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao();
    }

    @Test
    public void accountUpdatesBringThePartnersEventOnlyWhileTheAppIsInFront() {
        linkPartner();
        // Stopping the clock first means the app's start cannot begin an update that would fetch
        // the event early.
        clockRuns(false); // no update starts while the app is in front for a moment
        ActivityController<MainController> main = startApp();
        main.pause().stop();
        List<Object> loads = new ArrayList<>();
        // Records the message of every parcel the app publishes, so the test can check that no
        // update load was announced while the app was in the background.
        Registry.getInstance().resolve(AppService.class).subject.l(new m2.c<Object>(
                p -> loads.add(((RxParcel) p).message), k2.b_2.e, k2.b_2.c));
        partnerEvent("Schwimmen");
        clockRuns(true);
        // For example, if the clock reads 5 s, the wait ends at 67 s: just past one minute, which
        // is about 310 ms of ticks.
        long minuteLater = clock.now(TimeUnit.SECONDS) + 62;
        await(() -> clock.now(TimeUnit.SECONDS) >= minuteLater);
        assertFalse(loads.contains("is_loading_updates"));
        assertFalse(calendarShows(main.get(), "Schwimmen"));

        // Back in the foreground with the clock still running, the update fetches the partner's
        // event into the calendar.
        main.start().resume();
        await(() -> calendarShows(main.get(), "Schwimmen"));
    }

    @Test
    public void localEventGoesUpWithTheNextAccountUpdate() {
        me = Accounts.signUp("Anna");
        Event event = new Event();
        event.title = "Zahnarzt";
        event.author = me.id;
        // Marked dirty so that the sync counts it as pending upload; save assigns the local id
        // that is polled below.
        event.dirty = true;
        events().save(event);
        startApp();
        // The upload is done once the local row has received a server id.
        await(() -> events().load(event.id).serverId != null);
    }

    @Test
    public void newPushTokenIsSentForTheSignedInUser() {
        Accounts.signUp("Anna");
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("fcm-token-1");
        // The flag in shared preferences is set only after the token was sent for the stored user.
        await(() -> Filesystem.getSharedPreferences().getBoolean("push_token_sent", false));
    }

    @Test
    public void eventPushLoadsTheEventAndOpensItFromTheDialog() {
        linkPartner();
        clockRuns(false); // no account update fetches the event before the push does
        startApp();
        // Created after the app is up and with the clock stopped, so only the push brings this
        // event to the device.
        long serverId = partnerEvent("Elternabend");
        push("event", serverId, "Neuer Termin: Elternabend");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Neuer Termin: Elternabend", shadowOf(dialog).getMessage());

        // The positive button opens the event; the looper must idle before the started activity
        // can be seen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EventController.class.getName(), opened.getComponent().getClassName());
        Event event = events().queryBuilder().where(EventDao.Properties.ServerId.eq(serverId)).unique();
        assertEquals("Elternabend", event.title);
        // The intent carries the local row id, not the server id that the push carried.
        assertEquals((long) event.id, opened.getLongExtra("id", 0));
    }

    @Test
    public void messagePushLoadsTheMessageAndShowsIt() {
        linkPartner();
        clockRuns(false);
        MainController main = startApp().get();
        // Sent by Ben to Anna as a multipart form, with Anna's id as partner_id.
        long serverId = asPartner("POST", "api/v1/messages", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("partner_id", String.valueOf(me.id))
                .addFormDataPart("message[message_type]", "0")
                .addFormDataPart("message[content]", "Hallo Anna").build()).q("message").q("id").longValue();
        push("message", serverId, "Neue Nachricht");
        await(() -> main.navigator.popUpView._alert != null);
        // The alert shows the loaded content with a prefix, not the push's own alert text.
        assertEquals("Nachricht: Hallo Anna", main.navigator.popUpView._alert.message);
    }
}
