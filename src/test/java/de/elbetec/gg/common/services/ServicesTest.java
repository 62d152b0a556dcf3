/*
 * Calls the app's services, as resolved from the Registry, directly against the backend
 * replacement, without any activity. The helper first subscribes to a stream and pumps the main
 * looper until an item, an error or completion arrives, so each call finishes before the next
 * starts. registerAndSignIn gives every test a fresh, signed-in account. The tests go on from
 * there to provisioning, event sync to a partner, token refresh and the offline answer.
 */
package de.elbetec.gg.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import backend.BackendServer;

import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** The services as MyApplication joins them (Registry with GGServiceFactory) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Static, so it keeps counting across the tests of a run; together with nanoTime it keeps
     * addresses unique on the long-lived server.
     */
    private static int accounts;

    @Rule
    public final AppRule host = new AppRule();

    /** The first item of a stream, with the main looper run while it comes. */
    private static Object first(f2.c stream) {
        AtomicReference<Object> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        ((f2.b_2) stream).l(new m2.c<>(value -> item.compareAndSet(null, value), error::set, () -> item.compareAndSet(null, "completed")));
        long end = System.currentTimeMillis() + 30000;
        // The wait ends on an item, an error or after 30 s of wall time; the asserts below turn
        // the last two cases into failures.
        while (item.get() == null && error.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (error.get() != null) throw new AssertionError(error.get());
        assertNotNull("no item within 30 s", item.get());
        return item.get();
    }

    private static RxParcel request(JSON body) {
        return new RxParcel("").setMeta("request", body);
    }

    /** Registers an account and signs in as the registration screen does; returns its e-mail. */
    private static String registerAndSignIn() {
        String email = "services" + (++accounts) + "." + System.nanoTime() + "@example.org";
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        RxParcel registered = (RxParcel) first(auth.register(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("first_name", "Eva").v("last_name", "Muster").v("password", "geheim12").v("email", email).build()).build())));
        assertNotNull(((JSON) registered.gettMeta("json")).q("created_at").stringValue());
        RxParcel login = (RxParcel) first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("auth_by", "password").v("email", email).v("password", "geheim12").build()).build())));
        // The login reply is passed on to checkLogin, which leaves the signed-in user in
        // UserService, where the tests read it back.
        first(auth.checkLogin(login));
        return email;
    }

    @Test
    public void registeredUserIsStoredAndProvisionedOnTheAppServer() {
        String email = registerAndSignIn();
        UserService users = Registry.getInstance().resolve(UserService.class);
        // After this check, the stored user is registered and the app server knows its uuid, as
        // the asserts below confirm.
        first(users.doRegistrationCheck(null));

        User stored = users.load();
        assertEquals(email, stored.email);
        assertTrue(stored.isLoggedIn());
        assertTrue(stored.isRegistered());
        RxParcel check = (RxParcel) first(Registry.getInstance().resolve(BackendService.class).user(new RxParcel("")));
        // The reply's code meta holds the HTTP status.
        assertEquals(200, (int) check.gettMeta("code"));
        assertEquals(stored.uuid, ((JSON) check.gettMeta("json")).q("user").q("uuid").stringValue());
    }

    @Test
    public void eventCreatedLocallyIsSyncedAndReachesThePartner() throws InterruptedException {
        registerAndSignIn();
        UserService users = Registry.getInstance().resolve(UserService.class);
        User author = (User) ((RxParcel) first(users.doRegistrationCheck(null))).gettMeta("user");
        BackendService backend = Registry.getInstance().resolve(BackendService.class);
        RxParcel child = (RxParcel) first(backend.createChild(request(JSONBuilder.object()
                .v("child", JSONBuilder.object().v("name", "Mia").v("encrypted_key", "").build()).build())));
        Long childId = ((JSON) child.gettMeta("json")).q("child").q("id").longValue();
        RxParcel code = (RxParcel) first(backend.createInvitationToken(request(JSONBuilder.object()
                .v("children", JSONBuilder.object().v("ids", Arrays.asList(childId)).build()).build())));
        String token = ((JSON) code.gettMeta("json")).q("token").stringValue();

        EventDao events = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao();
        Event event = new Event();
        event.title = "Schwimmen";
        event.author = author.id;
        event.dirty = true;
        events.save(event);
        // syncEvents returns nothing to wait on, so the local row is polled every 100 ms, for up
        // to 30 s, until it receives a server id.
        backend.syncEvents();
        long end = System.currentTimeMillis() + 30000;
        while (events.load(event.id).serverId == null && System.currentTimeMillis() < end) Thread.sleep(100);
        Long serverId = events.load(event.id).serverId;
        assertNotNull("the event was not uploaded", serverId);

        // the partner signs in on this device and follows the invitation
        users.clear();
        registerAndSignIn();
        first(users.doRegistrationCheck(null));
        RxParcel followed = (RxParcel) first(backend.acceptInvitationToken(new RxParcel(""), token));
        assertEquals("success", ((JSON) followed.gettMeta("json")).q("status").stringValue());
        // Waits until the refresh has emitted before querying the table.
        first(backend.refreshEventsRX(true).q().n());
        List<Event> received = events.queryBuilder().where(EventDao.Properties.ServerId.eq(serverId)).list();
        // Exactly one row means the downloaded event took the place of the local one instead of
        // being added a second time.
        assertEquals(1, received.size());
        assertEquals("Schwimmen", received.get(0).title);
        assertEquals(author.id, received.get(0).author);
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndTheRequestRetried() throws InterruptedException {
        String email = registerAndSignIn();
        UserService users = Registry.getInstance().resolve(UserService.class);
        first(users.doRegistrationCheck(null));
        // Returns the previous lifetime; the finally block restores it even if the login fails, so
        // later tests get normal tokens again.
        long lifetime = BackendServer.setTokenLifetime(1);
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        try {
            first(auth.checkLogin((RxParcel) first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                    .v("auth_by", "password").v("email", email).v("password", "geheim12").build()).build())))));
        } finally {
            BackendServer.setTokenLifetime(lifetime);
        }
        String expired = users.load().accessToken;
        // The token issued with a lifetime of 1 has expired after this sleep.
        Thread.sleep(10);

        RxParcel answer = (RxParcel) first(Registry.getInstance().resolve(BackendService.class).user(new RxParcel("")));
        assertEquals(200, (int) answer.gettMeta("code"));
        String refreshed = users.load().accessToken;
        assertNotNull(refreshed);
        assertNotEquals(expired, refreshed);
        // The new token is stored in UserService and also carried by the answer of the retried
        // request.
        assertEquals(refreshed, answer.gettMeta("access_token"));
    }

    @Test
    public void offlineRequestGivesNoInternetParcel() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info alone is not enough: the registered callbacks are told the
        // network was lost, so the app's own connectivity state turns offline too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        RxParcel answer = (RxParcel) first(Registry.getInstance().resolve(AuthService.class).login(request(JSONBuilder.object()
                .v("user", JSONBuilder.object().v("auth_by", "password").v("email", "x@example.org").v("password", "geheim12").build()).build())));
        assertEquals(RxParcel.Type.ERROR, answer.type);
        assertEquals("no_internet", answer.message);
        // Code 0: no HTTP status came back, because no request reached the server.
        assertEquals(0, (int) answer.gettMeta("code"));
    }
}
