/*
 * Drives the family screens through taps and typing in Robolectric, checking both the visible
 * texts and the server's copy of the user. Helpers create accounts through AuthService, put one
 * shared key pair into EncryptionService by reflection, and create children and invitation tokens
 * directly on BackendService. The UI helpers walk the view tree for visible texts and tap the
 * button that encloses a text. Each asynchronous step is awaited by idling the main looper until a
 * condition holds, so the helpers must run on the test thread in the order the tests call them.
 * The last three tests check input rules without the launcher.
 */
package de.elbetec.gg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.elbetec.gg.AppRule.next;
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

import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.KeysHolder;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** The family page through its screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    /**
     * Static because JUnit builds a new instance for each test, so the count keeps rising across
     * tests. Together with System.nanoTime it makes each e-mail distinct; for example, the second
     * sign-up of a run gets the prefix "family2." followed by the current nanos.
     */
    private static int accounts;
    /**
     * Null until the first signIn generates it; static, so later tests in the same JVM reuse the
     * pair instead of generating another.
     */
    private static KeyPair keys;
    /**
     * Resolved from the Registry when the test instance is built; the tests read and write the
     * stored user and the server through these two.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserService users = Registry.getInstance().resolve(UserService.class);
    private final BackendService backend = Registry.getInstance().resolve(BackendService.class);

    @Rule
    public final AppRule host = new AppRule();

    // ---- the host's and the user's part ----

    /** Runs the main looper until done holds (30 s at most). */
    private static void await(String what, BooleanSupplier done) {
        // The deadline is in wall-clock time rather than the looper's clock, so time spent on
        // background threads counts toward it. The condition is checked before any idling, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails with the caller's message once 30 s have passed without the condition holding.
            assertTrue(what, System.currentTimeMillis() < end);
            // idle runs the main-looper tasks that are due now; the yield lets background threads
            // post their answers before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Waits for the stream's first outcome and returns it. The value callback keeps only the first
     * value through compareAndSet(null, ...). The error callback overwrites whatever is held.
     * Completion without a value stores the string "completed", so an empty stream still ends the
     * wait instead of looping until the 30 s timeout.
     */
    private static Object first(f2.c stream) {
        AtomicReference<Object> item = new AtomicReference<>();
        ((f2.b_2) stream).l(new m2.c<>(value -> item.compareAndSet(null, value), e -> item.set(e), () -> item.compareAndSet(null, "completed")));
        await("no answer", () -> item.get() != null);
        // An error arrives as a Throwable and is rethrown wrapped in an AssertionError, so the
        // test fails at the helper's call site with the cause attached.
        if (item.get() instanceof Throwable) throw new AssertionError(item.get());
        return item.get();
    }

    /**
     * Puts the JSON body into the "request" meta of a parcel that has an empty id; every service
     * call in this class passes its input this way.
     */
    private static RxParcel request(JSON body) {
        return new RxParcel("").setMeta("request", body);
    }

    /** Registers an account and signs it in; returns its e-mail. */
    private String signUp(String firstName) {
        // The counter and the nano time keep e-mails apart within a test and across tests, so
        // registration never meets an address that is already taken. The account is registered
        // with a fixed password, and signIn then logs in with the same password.
        String email = "family" + (++accounts) + "." + System.nanoTime() + "@example.org";
        first(Registry.getInstance().resolve(AuthService.class).register(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("first_name", firstName).v("last_name", "Muster").v("password", "geheim12").v("email", email).build()).build())));
        signIn(email);
        return email;
    }

    /**
     * Signs the account in as the app stores it and provisions it on the app server. Every account
     * here gets one key pair (RSA-4096 takes long), which the app exports as its own.
     */
    private void signIn(String email) {
        // users.clear() drops the stored user of whichever account was signed in before. This lets
        // a test switch identities, as typedCodeConnectsBothParentsWithTheChild does. checkLogin
        // receives the parcel that login answered with.
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        users.clear();
        first(auth.checkLogin((RxParcel) first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("auth_by", "password").v("email", email).v("password", "geheim12").build()).build())))));
        if (keys == null) keys = new WebCompatibleAsymmetricEncryption().generateKeyPair();
        // Writes the shared pair into the service's private holder field, so the app uses it as
        // this account's keys. If that field is missing or renamed, the reflection error becomes
        // an IllegalStateException.
        try {
            Field holder = EncryptionService.class.getDeclaredField("holder");
            holder.setAccessible(true);
            KeysHolder stored = (KeysHolder) holder.get(Registry.getInstance().resolve(EncryptionService.class));
            stored.publicKey = keys.getPublic();
            stored.privateKey = keys.getPrivate();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Shared preferences outlive the account switch, so the flag is set back to false for each
        // account before the registration check runs.
        Filesystem.getSharedPreferences().edit().putBoolean("user_keys_exported", false).apply();
        first(users.doRegistrationCheck(null));
    }

    /** A child on the server, then the stored user reloaded; returns the child's id. */
    private long child(String name) {
        // The child is created with an empty encrypted_key. The registration check that follows
        // reloads the stored user so the new child is known locally. The id is read from the
        // server's answer under child, then id.
        RxParcel created = (RxParcel) first(backend.createChild(request(JSONBuilder.object()
                .v("child", JSONBuilder.object().v("name", name).v("encrypted_key", "").build()).build())));
        first(users.doRegistrationCheck(null));
        return ((JSON) created.gettMeta("json")).q("child").q("id").longValue();
    }

    private String code(long childId) {
        // Asks the server for a token that covers exactly one child, passing that child's id as a
        // one-element ids list.
        RxParcel code = (RxParcel) first(backend.createInvitationToken(request(JSONBuilder.object()
                .v("children", JSONBuilder.object().v("ids", Arrays.asList(childId)).build()).build())));
        return ((JSON) code.gettMeta("json")).q("token").stringValue();
    }

    /** From the launcher to the main screen, then side menu → family. */
    private MainController familyPage() {
        // The splash activity is created with the launcher intent and destroyed at once; next then
        // takes the MainController it started.
        Robolectric.buildActivity(SplashController.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        return openFamily(next(MainController.class));
    }

    private static MainController openFamily(MainController main) {
        // Idling after opening the menu lets its entries be laid out. tap only finds views with a
        // nonzero width.
        main.navigator.menuPanel.open(false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(main, CommonUtils.i18n("mp_family"));
        return main;
    }

    /**
     * Depth first, in child order: each visible view is added, and every group is searched even
     * when it is hidden. Children of a hidden group still fail isVisible, because that check walks
     * all ancestors.
     */
    private static List<View> views(View view, List<View> found) {
        if (isVisible(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static boolean isVisible(View view) {
        // A view counts as visible only if it and each ancestor View are VISIBLE and have a
        // nonzero width. Views that are not laid out yet are therefore skipped. The walk ends at
        // the first parent that is not a View.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE || ((View) v).getWidth() == 0) return false;
        }
        return true;
    }

    /** The visible texts of the screen. */
    private static List<String> texts(Activity screen) {
        // Texts come in tree order, and buttons and EditTexts are included, since both are
        // TextViews.
        List<String> texts = new ArrayList<>();
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** Taps the button showing text. */
    private static void tap(Activity screen, String text) {
        // Finds a visible TextView whose whole text equals the given one, then climbs to the
        // nearest ViewWithTouchEvents or Button, which may be the view itself. It sends DOWN at
        // time 0 and UP at time 10 at (1, 1). A match with no such ancestor is passed over and the
        // search goes on. If nothing matches, the AssertionError lists the visible texts to help
        // diagnose the failure.
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                for (Object b = v; b instanceof View; b = ((View) b).getParent()) {
                    if (b instanceof ViewWithTouchEvents || b instanceof Button) {
                        ((View) b).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        ((View) b).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + text + " in " + texts(screen));
    }

    private static void type(Activity screen, String text) {
        // Writes into the first visible EditText only; the screens used here are searched for a
        // single field.
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof EditText) {
                ((EditText) v).setText(text);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no text field");
    }

    /** Adds the child through the family page's add screen. */
    private static void addChild(MainController main, String name) {
        // The family page's entry and the add screen's submit button share the add_child caption.
        // The second tap therefore runs on the add screen, and the helper waits until that screen
        // finishes.
        tap(main, CommonUtils.i18n("add_child"));
        AddChildController add = next(AddChildController.class);
        type(add, name);
        tap(add, CommonUtils.i18n("add_child"));
        await("the child was not added", add::isFinishing);
    }

    /** Taps the child on the family page and saves it under the new name. */
    private static void rename(MainController main, String name, String newName) {
        // Tapping a child's name opens the same AddChildController, now as the edit screen, and
        // the new name is saved from there.
        tap(main, name);
        AddChildController edit = next(AddChildController.class);
        type(edit, newName);
        tap(edit, CommonUtils.i18n("save"));
        await("the child was not renamed", edit::isFinishing);
    }

    /**
     * Checks both the locally stored user, whose first child must be the new one, and the visible
     * family page.
     */
    @Test
    public void addedChildIsListedOnTheFamilyPage() {
        signUp("Eva");
        MainController main = familyPage();
        addChild(main, "Mia");
        assertEquals("Mia", users.load().children.get(0).name);
        assertTrue(texts(main).contains("Mia"));
    }

    private JSON serverUser() {
        return (JSON) ((RxParcel) first(backend.user(new RxParcel("")))).gettMeta("json");
    }

    @Test
    public void renamedChildKeepsItsNewName() {
        signUp("Eva");
        child("Leo");
        MainController main = familyPage();
        rename(main, "Leo", "Leon");
        // contains compares whole texts, so the assertFalse below is not tripped by the new name
        // merely starting with the old one.
        assertEquals("Leon", serverUser().q("children").q(0).q("name").stringValue());
        assertTrue(texts(main).contains("Leon"));
        assertFalse(texts(main).contains("Leo"));
    }

    /**
     * Renames a child created through the UI in the same session, not one prepared on the server
     * beforehand.
     */
    @Test
    public void childJustAddedCanBeRenamed() {
        signUp("Eva");
        MainController main = familyPage();
        addChild(main, "Max");
        rename(main, "Max", "Maximilian");
        assertEquals("Maximilian", serverUser().q("children").q(0).q("name").stringValue());
    }

    /**
     * Deletion is checked on the server's copy of the user: the child stays listed there, with its
     * first children_users entry marked deleted. A registration check and an idle then refresh the
     * page, and the name must be gone.
     */
    @Test
    public void deletedChildLeavesTheFamilyPage() {
        signUp("Eva");
        child("Mia");
        MainController main = familyPage();
        tap(main, "Mia");
        AddChildController edit = next(AddChildController.class);
        tap(edit, CommonUtils.toIcon("icon_delete"));
        tap(edit, CommonUtils.i18n("confirm"));
        await("the child was not deleted", edit::isFinishing);
        assertTrue(serverUser().q("children").q(0).q("children_users").q(0).q("deleted").booleanValue());
        first(users.doRegistrationCheck(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(main).contains("Mia"));
    }

    @Test
    public void childTheServerRefusesToDeleteStaysOnItsScreenWithAnError() {
        signUp("Tom");
        // The child belongs to the first account. The second account, signed in last, opens its
        // edit screen directly through the childId extra, bypassing the family page.
        long toms = child("Mia");
        signUp("Eva");
        // Eva opens the edit screen of a child the server does not give her: it answers 404 {"status":"error"}
        Intent intent = new Intent(app, AddChildController.class).putExtra("childId", toms);
        AddChildController edit = Robolectric.buildActivity(AddChildController.class, intent).setup().get();
        tap(edit, CommonUtils.toIcon("icon_delete"));
        tap(edit, CommonUtils.i18n("confirm"));
        BooleanSupplier error = () -> texts(edit).stream().anyMatch(t -> t.startsWith("server response status is wrong"));
        // Waits for whichever comes first, the screen finishing or the error text; only the error
        // may occur.
        await("no answer", () -> edit.isFinishing() || error.getAsBoolean());
        assertFalse("the screen closed as if deleted", edit.isFinishing());
        assertTrue(texts(edit).toString(), error.getAsBoolean());
    }

    /**
     * RxJavaPlugins' handler collects errors that reach it during the test, and the list must stay
     * empty. recreate between start and resume rebuilds the activity. The finally block puts the
     * default handler back so later tests are unaffected.
     */
    @Test
    public void codeScreenTurnedWhileOpeningStillGivesACode() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            signUp("Eva");
            child("Mia");
            MainController main = familyPage();
            tap(main, CommonUtils.i18n("create_code"));
            // the phone is turned while the screen opens, before its form is shown
            CreateCodeController create = Robolectric.buildActivity(CreateCodeController.class,
                    shadowOf(app).getNextStartedActivity()).create().start().recreate().resume().visible().get();
            tap(create, "Mia");
            tap(create, CommonUtils.i18n("do_connect"));
            await("no code", () -> texts(create).contains(CommonUtils.i18n("invitation_code_share_popup")));
            assertEquals(new ArrayList<Throwable>(), new ArrayList<>(errors));
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /**
     * The share button starts a chooser wrapping the real intent, whose text carries the link.
     */
    @Test
    public void codeForAChildIsSharedWithItsLink() {
        signUp("Eva");
        child("Mia");
        MainController main = familyPage();
        tap(main, CommonUtils.i18n("create_code"));
        CreateCodeController create = next(CreateCodeController.class);
        tap(create, "Mia");
        tap(create, CommonUtils.i18n("do_connect"));
        await("no code", () -> texts(create).contains(CommonUtils.i18n("invitation_code_share_popup")));
        tap(create, CommonUtils.i18n("share"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Pattern.quote makes the server URL and its query part match literally. The group then
        // captures exactly 20 word characters of token.
        Matcher link = Pattern.compile(Pattern.quote(CommonUtils.i18n("app_server_url") + "invitation?token=") + "(\\w{20})").matcher(text);
        assertTrue(text, link.find());
        // The shared text must begin with the inviting user's full name and end with the captured
        // token.
        assertTrue(text, text.startsWith("Eva Muster ") && text.endsWith(link.group(1)));
    }

    /**
     * The first account creates a child and a token. The second account redeems it on its own
     * family page, which then lists the child and the partner. The first account is signed in
     * again, and its page, reopened in the same MainController, shows the second parent.
     */
    @Test
    public void typedCodeConnectsBothParentsWithTheChild() {
        String eva = signUp("Eva");
        String token = code(child("Mia"));
        signUp("Tom");
        MainController main = familyPage();
        tap(main, CommonUtils.i18n("got_code"));
        GotCodeController got = next(GotCodeController.class);
        type(got, token);
        tap(got, CommonUtils.i18n("save"));
        await("the code was not accepted", got::isFinishing);
        assertTrue(texts(main).containsAll(Arrays.asList("Mia", "verbunden mit Eva Muster", "Eva Muster")));

        signIn(eva);
        assertEquals("Tom", serverUser().q("partners").q(0).q("first_name").stringValue());
        shadowOf(Looper.getMainLooper()).idle();
        openFamily(main);
        assertTrue(texts(main).containsAll(Arrays.asList("Mia", "verbunden mit Tom Muster", "Tom Muster")));
    }

    /**
     * The token arrives as a deep link on an ACTION_VIEW intent to the splash screen. The main
     * screen asks with the token filled into its question, and after accept and OK the family page
     * shows the connection.
     */
    @Test
    public void invitationLinkIsAcceptedAfterConfirming() {
        signUp("Eva");
        String token = code(child("Mia"));
        signUp("Tom");
        Robolectric.buildActivity(SplashController.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(CommonUtils.i18n("app_server_url") + "invitation?token=" + token))).create().destroy();
        MainController main = next(MainController.class);
        await("no question", () -> texts(main).contains(CommonUtils.i18n("got_invitation_code", new String[]{token})));
        tap(main, CommonUtils.i18n("accept"));
        await("the link was not followed", () -> texts(main).contains(CommonUtils.i18n("invitation_code_success")));
        tap(main, CommonUtils.i18n("OK"));
        openFamily(main);
        assertTrue(texts(main).containsAll(Arrays.asList("Mia", "verbunden mit Eva Muster", "Eva Muster")));
    }

    // ---- the checks ----

    @Test
    public void childWithoutNameIsNotSent() {
        AddChildController add = Robolectric.buildActivity(AddChildController.class, new Intent(app, AddChildController.class)).setup().get();
        tap(add, CommonUtils.i18n("add_child"));
        assertTrue(texts(add).contains("Bitte Name angeben."));
        assertFalse(add.isFinishing());
    }

    @Test
    public void codeNeedsATickedChild() {
        // The child exists only in the locally saved user, with id 5, not on a server. The create
        // screen lists it, but nothing is ticked before do_connect.
        User user = new User();
        Child child = new Child();
        child.id = 5L;
        child.name = "Mia";
        user.children.add(child);
        users.save(user);
        CreateCodeController create = Robolectric.buildActivity(CreateCodeController.class, new Intent(app, CreateCodeController.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(create, CommonUtils.i18n("do_connect"));
        assertTrue(texts(create).contains(CommonUtils.i18n("connect_children_not_selected")));
    }

    @Test
    public void codeOfWrongLengthUnknownOrOwnIsRefused() {
        signUp("Eva");
        String own = code(child("Mia"));
        GotCodeController got = Robolectric.buildActivity(GotCodeController.class, new Intent(app, GotCodeController.class)).setup().get();
        // A token one character short fails the local length check.
        type(got, own.substring(1));
        tap(got, CommonUtils.i18n("save"));
        assertTrue(texts(got).contains(CommonUtils.i18n("gotcode_token_length")));

        // Dropping the first character and appending "1" keeps the length but makes a token that
        // differs from the own one, so the server's answer is awaited.
        type(got, own.substring(1) + "1");
        tap(got, CommonUtils.i18n("save"));
        await("no server error", () -> texts(got).contains(CommonUtils.i18n("invitation_token_invalid")));

        // The account's own token, of the correct length, is refused as its own. The screen stays
        // open through all three attempts.
        type(got, own);
        tap(got, CommonUtils.i18n("save"));
        await("no server error", () -> texts(got).contains(CommonUtils.i18n("invitation_token_own")));
        assertFalse(got.isFinishing());
    }
}
