/*
 * Drives the app's welcome, registration, login, password-reset, invitation and push-token flows
 * under Robolectric, one screen at a time. Each screen is built from the intent the one before it
 * started and is read as its shown view tree. Input goes in by setting text on the shown fields
 * and by sending touch events to captioned buttons, with the main looper idled afterwards so
 * posted work runs. Replies that are not ready right after a tap are awaited by polling with
 * waitFor. Tests share process-wide state through Registry, UserService and shared preferences,
 * and several clear the stored user after creating an account with Accounts.
 */
package de.elbetec.gg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import de.elbetec.gg.Accounts;
import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.common.services.push.MessagingService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Welcome, registration, login and password reset through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application, whose shadow records every started intent; start, started and
     * opened each take the next one from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit applies this rule around each test method, so it is in place before start or any
     * Registry lookup in the test runs.
     */
    @Rule
    public final AppRule host = new AppRule();

    // the launcher, then the main screen it goes on to
    private MainController start() {
        // The splash screen is created and destroyed at once, because only the intent it starts
        // during create matters; if it started nothing, opened gets null and fails with a
        // NullPointerException.
        Robolectric.buildActivity(SplashController.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        return opened(MainController.class);
    }

    // the launcher or a link, then the main screen it goes on to, kept to bring it to the front again
    private ActivityController<MainController> started(Intent intent) {
        // Unlike start, this keeps the ActivityController rather than the activity, so a test can
        // later call pause().resume() to replay the main screen coming back after a child screen
        // closes; setup() runs it through create and resume.
        Robolectric.buildActivity(SplashController.class, intent).create().destroy();
        return Robolectric.buildActivity(MainController.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    // the screen the last tap started
    private <T extends Activity> T opened(Class<T> type) {
        // Each call takes one intent from the recorded queue, so calls must follow the order in
        // which screens are started, and a mismatch fails here with both class names.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        // Runs what creating and resuming the screen posted to the main looper, so its views are
        // filled in before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Depth-first walk, parent before its children in index order; a view that is not shown is
     * skipped together with its whole subtree, so hidden pages and messages add nothing, and fill
     * depends on this order to map values to fields.
     */
    private static void collect(View view, Class<? extends TextView> type, List<TextView> out) {
        if (!view.isShown()) return;
        if (type.isInstance(view)) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static List<TextView> views(Activity screen, Class<? extends TextView> type) {
        List<TextView> out = new ArrayList<>();
        // Starts at the window's decor view, so views outside the content layout are reached as
        // well.
        collect(screen.getWindow().getDecorView(), type, out);
        return out;
    }

    // the texts the screen shows
    private static List<String> texts(Activity screen) {
        List<String> out = new ArrayList<>();
        // EditText is a TextView, so typed field contents are listed too, and contains() in the
        // tests matches only a view's whole text.
        for (TextView view : views(screen, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    // the form's text fields in their order, typed in as a user does
    private static void fill(Activity screen, String... values) {
        List<TextView> fields = views(screen, EditText.class);
        // The i-th value goes into the i-th shown field; fewer values leave later fields as they
        // are, and more values than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a finger on the button with this caption
    private static void tap(Activity screen, String caption) {
        for (TextView label : views(screen, TextView.class)) {
            View button = label;
            // Climbs from the label to its nearest ViewWithTouchEvents ancestor; labels without
            // one, such as plain texts, are not buttons and are skipped.
            while (button != null && !(button instanceof ViewWithTouchEvents)) {
                button = button.getParent() instanceof View ? (View) button.getParent() : null;
            }
            if (button == null || !label.getText().toString().equals(caption)) continue;
            // A down at time 0 and an up 10 ms later at the same point (1, 1) read as one short
            // tap. The first match in tree order is the one tapped, even if a later button has the
            // same caption.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Lists the shown texts so a failing test reveals which screen or message was actually up.
        throw new AssertionError("no button " + caption + " in " + texts(screen));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 s; each round idles the main looper so callbacks posted from other
        // threads run, then sleeps 20 ms to let those threads progress.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("waited 60 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the step that made the condition true still posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationFromTheWelcomeScreenSignsUpAndLandsOnTheMainScreenWithKeys() throws InterruptedException {
        MainController main = start();
        tap(main, "Registrieren");
        RegistrationController registration = opened(RegistrationController.class);
        // System.nanoTime keeps the address new on every run, since the server refuses an address
        // already taken, as the next test shows.
        String email = "eva." + System.nanoTime() + "@example.org";
        fill(registration, "Eva", "Muster", email, "geheim12", "geheim12");
        tap(registration, "Registrieren");
        // The registration screen only finishes once sign-up succeeded; main is still the same
        // instance and now shows the calendar.
        waitFor(registration::isFinishing);

        assertTrue(main.navigator.content instanceof CalendarView);
        User user = Registry.getInstance().resolve(UserService.class).load();
        assertEquals(email, user.email);
        assertTrue(user.isRegistered());
        // Asks the backend for the signed-in user's record; the matching uuid and the stored
        // public key show that registration uploaded its keys.
        JSON onServer = ((JSON) ((RxParcel) Accounts.first(Registry.getInstance().resolve(BackendService.class)
                .user(new RxParcel("")))).gettMeta("json")).q("user");
        assertEquals(user.uuid, onServer.q("uuid").stringValue());
        assertNotNull(onServer.q("public_key").stringValue());
        assertNotNull(onServer.q("metadata").stringValue());
    }

    @Test
    public void registrationShowsTheFormsChecksAndTheServersFieldErrors() throws InterruptedException {
        // An account is created first so its address is taken; clearing the stored user makes
        // start open without a signed-in user.
        String taken = Accounts.signUp("Tom").email;
        Registry.getInstance().resolve(UserService.class).clear();
        tap(start(), "Registrieren");
        RegistrationController registration = opened(RegistrationController.class);

        // An empty form is checked in the app itself, so the message is there right after the tap
        // without waiting.
        tap(registration, "Registrieren");
        assertTrue(texts(registration).contains("Bitte Vorname angeben."));
        fill(registration, "Eva", "Muster", "eva." + System.nanoTime() + "@example.org", "geheim12", "geheim13");
        tap(registration, "Registrieren");
        assertTrue(texts(registration).contains("Die Passwörter stimmen nicht überein."));

        fill(registration, "Eva", "Muster", taken, "geheim12", "geheim12");
        tap(registration, "Registrieren");
        // The duplicate address only fails on the server, so its field error is awaited, and the
        // form stays open for correcting it.
        waitFor(() -> texts(registration).contains("has already been taken"));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void loginShowsTheServersErrorForAWrongPasswordAndSignsInWithTheRightOne() throws InterruptedException {
        String email = Accounts.signUp("Lea").email;
        Registry.getInstance().resolve(UserService.class).clear();
        MainController main = start();
        tap(main, "Anmelden");
        LoginController login = opened(LoginController.class);

        tap(login, "Anmelden");
        assertTrue(texts(login).contains("Bitte E-Mail angeben."));
        fill(login, email, "falsch12");
        tap(login, "Anmelden");
        // A wrong password is answered by the server, so the message is awaited; OK dismisses it
        // before the form is filled again.
        waitFor(() -> texts(login).contains("E-Mail-Adresse oder Passwort ist falsch."));
        tap(login, "OK");

        // Accounts.PASSWORD is the password this test expects Accounts.signUp to have set, since
        // signing in with it must succeed.
        fill(login, email, Accounts.PASSWORD);
        tap(login, "Anmelden");
        waitFor(login::isFinishing);
        assertTrue(main.navigator.content instanceof CalendarView);
        assertTrue(Registry.getInstance().resolve(UserService.class).load().isRegistered());
    }

    @Test
    public void passwordResetMailGivesATokenThatSetsTheNewPassword() throws InterruptedException {
        String email = Accounts.signUp("Ida").email;
        Registry.getInstance().resolve(UserService.class).clear();
        MainController main = start();
        tap(main, "Passwort vergessen");
        PasswordRememberController remember = opened(PasswordRememberController.class);

        fill(remember, "unbekannt." + System.nanoTime() + "@example.org");
        tap(remember, "Passwort zurücksetzen");
        // An unknown address yields an error without closing the screen; the same screen then
        // accepts the real address.
        waitFor(() -> texts(remember).contains("Zu dieser E-Mail-Adresse gibt es kein Konto."));
        fill(remember, email);
        tap(remember, "Passwort zurücksetzen");
        waitFor(() -> texts(remember).contains("Wir haben Ihnen eine E-Mail mit einem Link zum Zurücksetzen des Passworts geschickt."));
        tap(remember, "OK");
        assertTrue(remember.isFinishing());

        // the link from the mail, pasted into the new-password screen
        tap(main, "Passwort vergessen");
        // A second visit opens a fresh PasswordRememberController, whose link button leads to the
        // screen for the token and the new password.
        tap(opened(PasswordRememberController.class), "Neues Passwort mit Link setzen");
        EnterNewPasswordController newPassword = opened(EnterNewPasswordController.class);
        // first a link with a wrong token: the server refuses it, then the right link still works
        fill(newPassword, "neuesPw1", "https://localhost/users/password/edit?reset_password_token=falsch");
        // The malformed token is refused by the server, and the screen stays open for another try.
        tap(newPassword, "Passwort zurücksetzen");
        waitFor(() -> texts(newPassword).contains("Das Passwort konnte nicht zurückgesetzt werden. Bitte fordern Sie einen neuen Link an."));
        tap(newPassword, "OK");
        // BackendServer.lastResetToken gives the token the server issued for this address, the one
        // the mail's link carries.
        String link = "https://localhost/users/password/edit?reset_password_token=" + BackendServer.lastResetToken(email);
        fill(newPassword, "neuesPw1", link);
        tap(newPassword, "Passwort zurücksetzen");
        waitFor(() -> texts(newPassword).contains("Ihr Passwort wurde geändert. Bitte melden Sie sich mit dem neuen Passwort an."));
        tap(newPassword, "OK");
        assertTrue(newPassword.isFinishing());

        // Signing in with the new password shows the change reached the server.
        tap(main, "Anmelden");
        LoginController login = opened(LoginController.class);
        fill(login, email, "neuesPw1");
        tap(login, "Anmelden");
        waitFor(login::isFinishing);
        assertEquals(email, Registry.getInstance().resolve(UserService.class).load().email);
    }

    @Test
    public void invitationLinkOpenedBeforeLoginIsAskedForAfterLoginAndLinksTheChild() throws InterruptedException {
        // The invitation is created after Eva signs up; Tom, a separate account, later accepts it,
        // and the stored user is cleared so the link arrives with nobody signed in.
        Accounts.signUp("Eva");
        String token = Accounts.invitation();
        String email = Accounts.signUp("Tom").email;
        Registry.getInstance().resolve(UserService.class).clear();
        // An ACTION_VIEW intent with the server's invitation URL goes through the splash screen,
        // the same way a tapped link enters the app.
        ActivityController<MainController> main = started(new Intent(Intent.ACTION_VIEW,
                Uri.parse(CommonUtils.i18n("app_server_url") + "invitation?token=" + token)));
        waitFor(() -> texts(main.get()).contains(CommonUtils.i18n("got_invitation_code_no_user")));
        tap(main.get(), "OK");
        tap(main.get(), "Anmelden");
        LoginController login = opened(LoginController.class);
        fill(login, email, Accounts.PASSWORD);
        tap(login, "Anmelden");
        waitFor(login::isFinishing);
        // Robolectric does not bring this separately built main screen back when the login
        // finishes; the invitation prompt awaited next is expected after this resume.
        main.pause().resume(); // back on the main screen, as Android shows it when the login closes

        waitFor(() -> texts(main.get()).contains(CommonUtils.i18n("got_invitation_code", new String[]{token})));
        tap(main.get(), CommonUtils.i18n("accept"));
        waitFor(() -> texts(main.get()).contains(CommonUtils.i18n("invitation_code_success")));
        // Mia, the child expected first in the server record of the signed-in user, shows that
        // accepting the invitation linked the two accounts.
        JSON onServer = (JSON) ((RxParcel) Accounts.first(Registry.getInstance().resolve(BackendService.class)
                .user(new RxParcel("")))).gettMeta("json");
        assertEquals("Mia", onServer.q("children").q(0).q("name").stringValue());
    }

    @Test
    public void pushTokenGivenBeforeRegistrationIsOnTheServerAfterRegistering() throws InterruptedException {
        // The token arrives while no user exists, straight from a service created for the test.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("fcm-token-early");
        ActivityController<MainController> main = started(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        tap(main.get(), "Registrieren");
        RegistrationController registration = opened(RegistrationController.class);
        String email = "ben." + System.nanoTime() + "@example.org";
        fill(registration, "Ben", "Muster", email, "geheim12", "geheim12");
        tap(registration, "Registrieren");
        waitFor(registration::isFinishing);
        main.pause().resume(); // back on the main screen, as Android shows it when the registration closes

        // The flag in shared preferences marks that the token was sent; only after that is the
        // server asked who owns the device.
        waitFor(() -> Filesystem.getSharedPreferences().getBoolean("push_token_sent", false));
        assertEquals(email, BackendServer.deviceOwner("fcm-token-early"));
    }
}
