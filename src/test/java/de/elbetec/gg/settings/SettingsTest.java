/*
 * Robolectric tests that drive the settings screens reached from the side menu and check the
 * results both on the backend replacement and in the local services. Each test first registers and
 * signs in a fresh account through the services in the Registry, then calls start() to launch the
 * splash and main screens. It works the UI with helpers that find views by their shown text and
 * then waits with waitFor, which keeps advancing the main looper. Outcomes are read back from the
 * server (serverUser, login) and from local storage. The services are Registry singletons shared
 * by all helpers, so a test that switches accounts first calls UserService.clear().
 */
package de.elbetec.gg.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.elbetec.gg.AppRule.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.SingleChatView;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.login.slides.Welcome;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings, opened from the side menu's header, as the app joins them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Counts generated accounts; together with System.nanoTime() it keeps every sign-up e-mail
     * distinct. Being static, it keeps counting across the tests run in one JVM.
     */
    private static int accounts;

    /**
     * Used to build the launcher intent in start() and to locate the files directory holding the
     * diagnostic log.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRule host = new AppRule();

    /** The first item of a stream, with the main looper run while it comes. */
    private static Object first(f2.c stream) {
        // compareAndSet(null, ...) keeps only the first value, so later ones cannot overwrite it.
        // A completion with no value stores the string "completed", so the wait still ends;
        // callers that cast the result to RxParcel would then fail with a ClassCastException.
        AtomicReference<Object> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        ((f2.b_2) stream).l(new m2.c<>(value -> item.compareAndSet(null, value), error::set, () -> item.compareAndSet(null, "completed")));
        // The main looper is advanced while waiting, so work the stream posts there can run.
        waitFor(() -> item.get() != null || error.get() != null);
        // An error is rethrown as an AssertionError carrying it as the cause, which fails the
        // calling test.
        if (error.get() != null) throw new AssertionError(error.get());
        return item.get();
    }

    private static void waitFor(BooleanSupplier done) {
        // The 30000 ms deadline is measured in real time.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within 30 s");
            // idleFor advances the main looper's clock by 100 ms and runs what falls due. The 20
            // ms real sleep gives other threads time to deliver results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static RxParcel request(Object... keysAndValues) {
        JSONBuilder body = JSONBuilder.object();
        // Arguments are read as key/value pairs and each key is cast to String. An odd argument
        // count makes the last key's value lookup throw ArrayIndexOutOfBoundsException. For
        // example, request("user", u) yields {"user": u}.
        for (int i = 0; i < keysAndValues.length; i += 2) body.v((String) keysAndValues[i], keysAndValues[i + 1]);
        // The body travels as the "request" meta entry of a parcel with an empty payload.
        return new RxParcel("").setMeta("request", body.build());
    }

    private static JSON user(String... fieldsAndValues) {
        JSONBuilder user = JSONBuilder.object();
        // Same pairing as request(), but only strings are accepted, so user("a", "1", "b", "2")
        // yields {"a": "1", "b": "2"}.
        for (int i = 0; i < fieldsAndValues.length; i += 2) user.v(fieldsAndValues[i], fieldsAndValues[i + 1]);
        return user.build();
    }

    private static JSON json(Object parcel) {
        // Reads the parsed response that the backend calls leave under the meta key "json".
        return (JSON) ((RxParcel) parcel).gettMeta("json");
    }

    /** A new account registered and signed in on this device, as the registration screen leaves it; returns its e-mail. */
    private static String signUp(String firstName) {
        // For example, the third sign-up gives "settings3." followed by the current nanoTime. The
        // counter alone would repeat across JVM runs against a persistent server, and nanoTime
        // alone could repeat within one run.
        String email = "settings" + (++accounts) + "." + System.nanoTime() + "@example.org";
        // The registration response is not inspected; a failed registration shows up only when the
        // following sign-in fails.
        first(Registry.getInstance().resolve(AuthService.class).register(request("user",
                user("first_name", firstName, "last_name", "Muster", "password", "geheim12", "email", email))));
        // Signs in with the same password just registered, which later tests rely on as
        // "geheim12".
        signIn(email, "geheim12");
        return email;
    }

    private static void signIn(String email, String password) {
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        // The login response parcel is passed on to checkLogin, so the first call must have
        // produced a parcel.
        first(auth.checkLogin((RxParcel) first(login(email, password))));
        // Stores the plain password under the key that the password screen and the logout test
        // later read back.
        Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, password);
        // Runs after the login check, so it works with the signed-in account.
        first(Registry.getInstance().resolve(UserService.class).doRegistrationCheck(null));
    }

    private static f2.c login(String email, String password) {
        return Registry.getInstance().resolve(AuthService.class).login(request("user",
                user("auth_by", "password", "email", email, "password", password)));
    }

    /** The stored user as the server has it now (GET user). */
    private static JSON serverUser() {
        return json(first(Registry.getInstance().resolve(BackendService.class).user(new RxParcel(""))));
    }

    // as Android does: the launcher, finished in onCreate, then the main screen
    private MainController start() {
        // The splash controller is created with the real launch intent and destroyed right away.
        // The activity it started is then picked up through getNextStartedActivity.
        Robolectric.buildActivity(SplashController.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .create().destroy();
        // setup() drives the main controller through create, start and resume, so its views are
        // laid out and have sizes, which collect() requires.
        MainController main = Robolectric.buildActivity(MainController.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs anything the main screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The side menu opened and its header (the user's name) tapped. */
    private static SettingsView openSettings(MainController main) {
        // The menu has to be open and idle so its header text is laid out and visible to tapText.
        main.navigator.menuPanel.open(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The header is found by the stored user's full name, so it must match what UserService
        // currently holds.
        tapText(main, Registry.getInstance().resolve(UserService.class).load().getFullName());
        // Fails with a ClassCastException if the tap did not put the settings view into the
        // navigator.
        return (SettingsView) main.navigator.content;
    }

    /** The password screen opened from the settings, its three fields filled. */
    private static ChangePasswordController passwordScreen(MainController main, String current, String password, String repeat) {
        openSettings(main);
        // Opens a separate activity; next() returns it.
        tap(main, "change_pwd");
        ChangePasswordController screen = next(ChangePasswordController.class);
        // Field indices follow view-tree order: current, new, then repeated password.
        type(screen, 0, current);
        type(screen, 1, password);
        type(screen, 2, repeat);
        return screen;
    }

    /** Taps the button showing the text of this translation key. */
    private static void tap(Activity screen, String key) {
        tapText(screen, CommonUtils.i18n(key));
    }

    /** Taps the topmost shown button with this text. */
    private static void tapText(Activity screen, String text) {
        // Taking the last match picks the topmost copy when a dialog shows the same text as the
        // screen under it.
        View view = last(screen, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull("no button " + text, view);
        while (!(view instanceof ViewWithTouchEvents || view instanceof Button)) view = (View) view.getParent();
        // A down at time 0 and an up at time 10 ms, both at (1, 1), make a short tap inside the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the tap posted, such as opening a screen or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(Activity screen, String text) {
        // Only views that are visible and have a size count, so text in a dismissed dialog is not
        // found.
        return last(screen, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    /** Types into the n-th shown text field. */
    private static void type(Activity screen, int n, String text) {
        List<View> fields = new ArrayList<>();
        // Fields come in depth-first tree order; n is zero-based, and a too-large n throws
        // IndexOutOfBoundsException.
        collect(screen.getWindow().getDecorView(), v -> v instanceof EditText, fields);
        ((EditText) fields.get(n)).setText(text);
        // Lets listeners posted by setText run before the next step reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown view (in drawing order, so the topmost) that matches. */
    private static SelectStatesController selectStates(MainController main) {
        // Goes through the settings in the same way as the other screens and returns the states
        // activity opened by the tap.
        openSettings(main);
        tap(main, "select_states");
        return next(SelectStatesController.class);
    }

    /** Ticks these entries in the states field's dialog and confirms it. */
    private static void choose(SelectStatesController screen, int... items) {
        // The topmost clickable TextView on the states screen is taken as the field that opens the
        // dialog.
        last(screen, v -> v instanceof TextView && v.hasOnClickListeners()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item indices are zero-based dialog positions; each click toggles that entry.
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View last(Activity screen, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), match, found);
        // Returns null when nothing matches, which shows() turns into false and tapText into a
        // failed assertion.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // Returning here skips the whole subtree, so children of a hidden or zero-sized parent are
        // never matched.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return;
        if (match.test(view)) found.add(view);
        // Visits parents before children and children in index order, so later entries were drawn
        // over earlier ones.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
        }
    }

    @Test
    public void changedNamesReachTheServerAndTheSideMenu() {
        signUp("Eva");
        MainController main = start();
        openSettings(main);
        tap(main, "change_my_data");
        EditUserDataController screen = next(EditUserDataController.class);
        type(screen, 0, "Eva-Maria");
        type(screen, 1, "Schmidt");
        tap(screen, "save");
        // The save screen finishing marks the end of the server round trip.
        waitFor(screen::isFinishing);

        // The server wraps the stored account in a "user" object.
        JSON server = serverUser().q("user");
        assertEquals("Eva-Maria", server.q("first_name").stringValue());
        assertEquals("Schmidt", server.q("last_name").stringValue());
        // Reopening the menu shows whether the header picked up the new names.
        main.navigator.menuPanel.open(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "Eva-Maria Schmidt"));
    }

    @Test
    public void changedEmailSignsIn() {
        signUp("Eva");
        String changed = "neu" + System.nanoTime() + "@example.org";
        MainController main = start();
        openSettings(main);
        tap(main, "change_email");
        EditUserDataController screen = next(EditUserDataController.class);
        type(screen, 0, changed);
        tap(screen, "save");
        waitFor(screen::isFinishing);

        // Both the local user and the server login must accept the new address, with the unchanged
        // password.
        assertEquals(changed, Registry.getInstance().resolve(UserService.class).load().email);
        assertNotNull(json(first(login(changed, "geheim12"))).q("user").q("accessToken").stringValue());
    }

    @Test
    public void dataTheServerRefusesIsShownAndKept() {
        // Tom's address is registered first so Eva can later try to take it.
        String taken = signUp("Tom");
        // Clearing the local user lets the second sign-up act as a fresh device.
        Registry.getInstance().resolve(UserService.class).clear();
        signUp("Eva");
        MainController main = start();
        openSettings(main);
        tap(main, "change_email");
        EditUserDataController email = next(EditUserDataController.class);
        type(email, 0, taken);
        tap(email, "save");
        // The server's German message must appear on the edit screen, and the screen must stay
        // open so the input is kept.
        waitFor(() -> shows(email, "Die angegebene E-Mail Adresse ist bereits vergeben."));
        assertFalse(email.isFinishing());

        // the password stored on this device no longer matches the account's (changed elsewhere)
        Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, "anderes1");
        tap(main, "change_my_data");
        EditUserDataController names = next(EditUserDataController.class);
        type(names, 0, "Eva-Maria");
        tap(names, "save");
        // The stored password no longer matches, and the app is expected to show the server
        // failure text.
        waitFor(() -> shows(names, "server response is wrong"));
        assertFalse(names.isFinishing());
        // The refused change leaves the server's first name as it was.
        assertEquals("Eva", serverUser().q("user").q("first_name").stringValue());
    }

    @Test
    public void changedPasswordSignsIn() {
        String email = signUp("Eva");
        MainController main = start();
        ChangePasswordController screen = passwordScreen(main, "geheim12", "anderes34", "anderes34");
        tap(screen, "save");
        // The success dialog is awaited, and its OK button closes the screen.
        waitFor(() -> shows(screen, CommonUtils.i18n("change_pwd_success")));
        tap(screen, "OK");
        assertTrue(screen.isFinishing());

        assertNotNull(json(first(login(email, "anderes34"))).q("user").q("accessToken").stringValue());
        // The old password is now refused with the error key, not merely left unanswered.
        assertEquals("login_wrong_credentials", json(first(login(email, "geheim12"))).q("errors").stringValue());
        // The device's stored password follows the change.
        assertEquals("anderes34", Registry.getInstance().resolve(PasswordStorageService.class)
                .getDataAsString(GGConstants.KeyTypes.userPassword.key));
    }

    @Test
    public void passwordChangeTheServerRefusesCanBeSentAgain() {
        signUp("Eva");
        MainController main = start();
        // the password stored on this device no longer matches the account's (changed elsewhere)
        Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, "anderes1");
        ChangePasswordController screen = passwordScreen(main, "anderes1", "anderes34", "anderes34");
        tap(screen, "save");
        waitFor(() -> shows(screen, CommonUtils.i18n("error")));
        // Dismissing the error dialog must hide its text, otherwise the second save could not be
        // told apart from the first.
        tap(screen, "OK");
        assertFalse(shows(screen, CommonUtils.i18n("error")));
        // A second save after a refusal must still send and fail again.
        tap(screen, "save");
        waitFor(() -> shows(screen, CommonUtils.i18n("error")));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wrongCurrentOrMismatchedNewPasswordIsMarkedAndNotSent() {
        String email = signUp("Eva");
        MainController main = start();
        ChangePasswordController screen = passwordScreen(main, "falsch12", "anderes34", "anderes34");
        tap(screen, "save");
        // Checked without waitFor: the mismatch marker must appear right after the tap, without a
        // server round trip.
        assertTrue(shows(screen, CommonUtils.i18n("current_password_equal")));
        type(screen, 0, "geheim12");
        // Current password fixed, repeat field now differs from the new password.
        type(screen, 2, "anderes35");
        tap(screen, "save");
        assertTrue(shows(screen, CommonUtils.i18n("new_password_repeat_equal")));

        assertFalse(screen.isFinishing());
        // The old password still signs in, so nothing reached the server.
        assertNotNull(json(first(login(email, "geheim12"))).q("user").q("accessToken").stringValue());
    }

    @Test
    public void selectedStatesBringTheirHolidaysToTheCalendar() {
        signUp("Eva");
        MainController main = start();
        // The year is added as a number before the string is appended, giving next year's sixth of
        // January. java.sql.Date.valueOf parses that yyyy-MM-dd text.
        Date epiphany = java.sql.Date.valueOf(LocalDate.now().getYear() + 1 + "-01-06");
        HolidayService holidays = Registry.getInstance().resolve(HolidayService.class);
        UserService users = Registry.getInstance().resolve(UserService.class);
        // With no states chosen, that month must have no holidays.
        assertTrue(holidays.getHolidaysOfMonth(epiphany, users.load().stateSymbols).isEmpty());

        SelectStatesController screen = selectStates(main);
        assertTrue(shows(screen, CommonUtils.i18n("selected_states")));
        choose(screen, 1); // Bayern
        tap(screen, "save");
        waitFor(() -> shows(screen, CommonUtils.i18n("select_states_success")));

        // The chosen state is the first entry the server stores for the account.
        assertEquals("BY", serverUser().q("states").q(0).q("symbol").stringValue());
        List<Event> shown = holidays.getHolidaysOfMonth(epiphany, users.load().stateSymbols);
        assertTrue(shown.stream().anyMatch(h -> h.title.startsWith("Heilige Drei Könige")));
    }

    @Test
    public void statesSaveAfterASaveRefusedForNoState() {
        signUp("Eva");
        MainController main = start();
        SelectStatesController screen = selectStates(main);
        // The first save, with no state chosen, is refused; the later choice must still be saved.
        tap(screen, "save");
        choose(screen, 1, 2); // Bayern, Berlin
        tap(screen, "save");
        waitFor(() -> shows(screen, CommonUtils.i18n("select_states_success")));

        // Index 1 is the second chosen state.
        assertEquals("BE", serverUser().q("states").q(1).q("symbol").stringValue());
    }

    @Test
    public void partnerWithoutChatPermissionCannotWrite() {
        UserService users = Registry.getInstance().resolve(UserService.class);
        BackendService backend = Registry.getInstance().resolve(BackendService.class);
        String partner = signUp("Ben");
        // A child is created under Ben's account with an empty key, and its id is read back.
        Long child = json(first(backend.createChild(request("child", user("name", "Mia", "encrypted_key", ""))))).q("child").q("id").longValue();
        // The invitation token covers exactly that child.
        String token = json(first(backend.createInvitationToken(request("children",
                JSONBuilder.object().v("ids", Arrays.asList(child)).build())))).q("token").stringValue();
        users.clear();
        String email = signUp("Eva");
        // Eva accepts Ben's invitation, and the registration check reloads her account with the
        // shared child.
        first(backend.acceptInvitationToken(new RxParcel(""), token));
        first(users.doRegistrationCheck(null));

        MainController main = start();
        openSettings(main);
        // The button text is the translation filled with the partner's full name; signUp always
        // sets the last name "Muster".
        tap(main, CommonUtils.i18n("edit_chat_settings", new String[] {"Ben Muster"}));
        EditChatSettingsController screen = next(EditChatSettingsController.class);
        tap(screen, "general_chat");
        tap(screen, "save");
        waitFor(screen::isFinishing);
        // Entry 1 of the child's users is taken as Eva's, and the next line asserts this through
        // user_id.
        JSON mine = serverUser().q("children").q(0).q("children_users").q(1);
        assertEquals(users.load().id, mine.q("user_id").longValue());
        // After general chat was toggled and saved, the stored settings value must be 3.
        assertEquals(3, (long) mine.q("settings").longValue());

        // the partner on their device
        users.clear();
        // Ben signs in on the same device after the local user is cleared.
        signIn(partner, "geheim12");
        MainController partnerMain = start();
        // Icon buttons are found by the text that CommonUtils.toIcon produces for the icon name.
        tapText(partnerMain, CommonUtils.toIcon("icon_chat"));
        assertTrue(partnerMain.navigator.content instanceof SingleChatView);
        type(partnerMain, 0, "Hallo");
        tapText(partnerMain, CommonUtils.toIcon("icon_send"));
        // The message must be refused locally with the translated notice.
        assertTrue(shows(partnerMain, CommonUtils.i18n("chat_not_enabled")));
    }

    @Test
    public void diagnosticLogIsSentAndStored() {
        String email = signUp("Eva");
        Registry.getInstance().resolve(LogService.class).send(new RxParcel("20260101120000;test;"));
        File log = new File(app.getFilesDir(), "debug_log.csv");
        // The test proceeds once the log file exists in the files directory.
        waitFor(log::exists);
        MainController main = start();
        openSettings(main);
        tap(main, "mp_troubleshoot");
        TroubleshootController screen = next(TroubleshootController.class);
        tap(screen, "send_error_diagnose");
        tap(screen, "confirm");
        waitFor(() -> shows(screen, CommonUtils.i18n("send_diagnose_success")));

        // The server keeps the last log received per account e-mail.
        assertTrue(BackendServer.lastRemoteLog(email).contains("20260101120000;test;"));
        // After a successful send the local log file is gone.
        assertFalse(log.exists());
    }

    @Test
    public void withoutDiagnosticFileNothingIsSent() {
        String email = signUp("Eva");
        MainController main = start();
        // Deleted after start(), so the app cannot have recreated it before the troubleshoot
        // screen runs.
        new File(app.getFilesDir(), "debug_log.csv").delete();
        openSettings(main);
        tap(main, "mp_troubleshoot");
        TroubleshootController screen = next(TroubleshootController.class);
        tap(screen, "send_error_diagnose");
        tap(screen, "confirm");
        waitFor(() -> shows(screen, CommonUtils.i18n("no_diagnose_file")));
        // Nothing reached the server for this account.
        assertNull(BackendServer.lastRemoteLog(email));
    }

    @Test
    public void logoutShowsWelcomeAndWipesLocalData() {
        signUp("Eva");
        Event event = new Event();
        event.title = "Schwimmen";
        // An event is saved locally so the wipe can be observed through the event count.
        Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().save(event);
        MainController main = start();
        openSettings(main);
        tap(main, "mp_logout");
        // The second tap hits the topmost view with the same text, the one in the confirmation
        // shown above the settings.
        tap(main, "mp_logout");
        waitFor(() -> main.navigator.content instanceof Welcome);

        User stored = Registry.getInstance().resolve(UserService.class).load();
        assertNull(stored.accessToken);
        assertNull(Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key));
        // The event table must be empty after logout.
        assertEquals(0, Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().count());
    }

    @Test
    public void deletedAccountIsGoneFromTheServer() {
        String email = signUp("Eva");
        MainController main = start();
        openSettings(main);
        tap(main, "delete_account");
        tap(main, "confirm");
        waitFor(() -> main.navigator.content instanceof Welcome);

        // After deletion, the former credentials are refused with the same error key as a wrong
        // password.
        assertEquals("login_wrong_credentials", json(first(login(email, "geheim12"))).q("errors").stringValue());
    }
}
