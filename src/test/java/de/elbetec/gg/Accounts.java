package de.elbetec.gg;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A registered, logged-in user on the backend replacement and in the app, as the registration
 * screen leaves one: the account, its tokens and password stored, the app-server user with keys.
 */
public final class Accounts {

    /**
     * One password for every test account, so signIn needs only the e-mail.
     */
    public static final String PASSWORD = "geheim12";
    private static int accounts;

    /** Registers a new account (e-mail made unique from the first name), signs in and runs the app-server check. */
    public static User signUp(String firstName) {
        // The counter plus nanoTime keeps e-mails unique across tests and runs.
        String email = firstName.toLowerCase() + (++accounts) + "." + System.nanoTime() + "@example.org";
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        // Only the first item is awaited; a failed registration throws from first.
        first(auth.register(new RxParcel("").setMeta("request", JSONBuilder.object().v("user", JSONBuilder.object()
                .v("first_name", firstName).v("last_name", "Muster").v("password", PASSWORD).v("email", email).build()).build())));
        return signIn(email);
    }

    /** Signs in to an existing account as the login screen does and runs the app-server check. */
    public static User signIn(String email) {
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        // checkLogin runs on login's result, chained as the login screen does.
        first(auth.checkLogin((RxParcel) first(auth.login(new RxParcel("").setMeta("request", JSONBuilder.object().v("user",
                JSONBuilder.object().v("auth_by", "password").v("email", email).v("password", PASSWORD).build()).build())))));
        // Stored under the userPassword key, matching the state a real login leaves.
        Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, PASSWORD);
        UserService users = Registry.getInstance().resolve(UserService.class);
        first(users.doRegistrationCheck(null));
        // The user comes from the service after the app-server check.
        return users.load();
    }

    /** A new child Mia of the signed-in user and an invitation code for it, as the family page makes them. */
    public static String invitation() {
        BackendService backend = Registry.getInstance().resolve(BackendService.class);
        Long child = json(first(backend.createChild(new RxParcel("").setMeta("request", JSONBuilder.object()
                .v("child", JSONBuilder.object().v("name", "Mia").v("encrypted_key", "").build()).build())))).q("child").q("id").longValue();
        return json(first(backend.createInvitationToken(new RxParcel("").setMeta("request", JSONBuilder.object()
                .v("children", JSONBuilder.object().v("ids", Arrays.asList(child)).build()).build())))).q("token").stringValue();
    }

    private static JSON json(Object parcel) {
        // The response JSON sits in the parcel's "json" meta.
        return (JSON) ((RxParcel) parcel).gettMeta("json");
    }

    /** The first item of a stream (or "completed"), with the main looper run while it comes; fails after 60 s. */
    public static Object first(f2.c stream) {
        AtomicReference<Object> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        ((f2.b_2) stream).l(new m2.c<>(value -> item.compareAndSet(null, value), error::set, () -> item.compareAndSet(null, "completed")));
        long end = System.currentTimeMillis() + 60000;
        while (item.get() == null && error.get() == null && System.currentTimeMillis() < end) {
            // Robolectric's main looper only runs posted work when idled, and an item may depend
            // on that work.
            shadowOf(Looper.getMainLooper()).idle();
            // Yielding gives background threads time to deliver.
            Thread.yield();
        }
        // The stream's error is rethrown as an AssertionError with it as the cause.
        if (error.get() != null) throw new AssertionError(error.get());
        assertNotNull("no item within 60 s", item.get());
        return item.get();
    }
}
