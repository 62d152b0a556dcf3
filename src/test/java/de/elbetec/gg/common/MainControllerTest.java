/*
 * Starts MainController the way Android would, by creating and destroying the launcher
 * SplashController and then building the activity it started. The tests check which screen and tab
 * follow from the user stored in UserService, and how bottom-bar taps and back presses behave.
 * They also check how lifecycle changes set MyApplication.appState and where links from mails are
 * routed. A test that needs a signed-in user stores it before starting; with none stored, the
 * Welcome slides show. AppRule clears the Registry after each test, so each test starts with fresh
 * services.
 */
package de.elbetec.gg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import de.elbetec.gg.AppRule;
import de.elbetec.gg.MyApplication;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.ChatView;
import de.elbetec.gg.home.slides.SingleChatView;
import de.elbetec.gg.login.EnterNewPasswordController;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.login.slides.Welcome;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRule host = new AppRule();

    // as Android does: the launcher, finished in onCreate, then the activity it goes on to
    private ActivityController<MainController> start(Intent launcher) {
        // The launcher finishes itself during onCreate, so destroy() here only completes its
        // lifecycle; the activity it started is then read off the application's shadow.
        Robolectric.buildActivity(SplashController.class, launcher).create().destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainController.class.getName(), next.getComponent().getClassName());
        ActivityController<MainController> main = Robolectric.buildActivity(MainController.class, next).setup();
        // Runs the work the activity posted during setup, such as choosing the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartShowsTheWelcomeSlides() {
        MainController main = start(launcher()).get();
        assertTrue(main.navigator.content instanceof Welcome);
    }

    private static User storeRegisteredUser(Partner... partners) {
        User user = new User();
        // With id, access token and uuid set, the user counts as registered; the next test shows
        // this by opening the calendar.
        user.id = 1L;
        user.accessToken = "token";
        user.uuid = "uuid";
        user.partners.addAll(Arrays.asList(partners));
        Registry.getInstance().resolve(UserService.class).save(user);
        return user;
    }

    private static Partner partner(long id, String deletedAt) {
        Partner partner = new Partner();
        partner.id = id;
        partner.deletedAt = deletedAt;
        return partner;
    }

    private static void tap(View view) {
        // A down event and an up event at the same point, 10 ms apart, make up a tap; idling then
        // runs the click work the view posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedRegisteredUserSeesTheCalendarTabUntilLogout() {
        storeRegisteredUser();

        MainController main = start(launcher()).get();
        assertTrue(main.navigator.content instanceof CalendarView);
        assertEquals("icon_calendar", main.currentTab);

        // Saving an empty User acts as a logout: once the looper has idled, the open screen falls
        // back to the Welcome slides.
        Registry.getInstance().resolve(UserService.class).save(new User());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.navigator.content instanceof Welcome);
    }

    @Test
    public void chatTabOpensTheChatOfTheOnlyPartnerNotDeletedLongAgo() {
        // Partner 8 has deletedAt set, so 7 is the only partner counted, and the chat tab opens
        // 7's single chat directly.
        storeRegisteredUser(partner(7, ""), partner(8, "2020-01-01T00:00:00.000Z"));
        MainController main = start(launcher()).get();
        tap(main.navigator.bottomBar.buttons.get("icon_chat").view);
        assertEquals("icon_chat", main.currentTab);
        assertEquals(7, ((SingleChatView) main.navigator.content).partnerId);

        // The user is saved again while the screen is open, now with two active partners, so the
        // same tap leads to the chat list instead.
        storeRegisteredUser(partner(7, ""), partner(9, ""));
        tap(main.navigator.bottomBar.buttons.get("icon_chat").view);
        assertTrue(main.navigator.content instanceof ChatView);
    }

    @Test
    public void backClosesTheSideMenuBeforeTheScreen() {
        storeRegisteredUser();
        MainController main = start(launcher()).get();
        main.navigator.menuPanel.open(false);
        main.onBackPressed();
        // Advances the looper by a second so that delayed work from closing the menu runs before
        // the second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void goingToTheBackgroundAndBackSwitchesAppState() {
        MyApplication application = (MyApplication) app;
        ActivityController<MainController> main = start(launcher());
        assertEquals(GGConstants.AppState.FOREGROUND, application.appState);
        main.pause().stop();
        assertEquals(GGConstants.AppState.BACKGROUND, application.appState);
        main.start().resume();
        assertEquals(GGConstants.AppState.FOREGROUND, application.appState);
    }

    @Test
    public void linksFromMailsArePassedOn() {
        List<Object> tokens = new ArrayList<>();
        // Records the token meta of each parcel the app publishes, so the test can see the
        // invitation link being passed on.
        Registry.getInstance().resolve(AppService.class).subject.l(new m2.c<Object>(p -> tokens.add(((RxParcel) p).getMeta("token")), k2.b_2.e, k2.b_2.c));

        // A password-reset link leads, through the main screen, to EnterNewPasswordController with
        // the link's token as an extra.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:8443/users/password/edit?reset_password_token=abc")));
        Intent reset = shadowOf(app).getNextStartedActivity();
        // the main screen asks for its permissions first
        while (reset.getComponent() == null) reset = shadowOf(app).getNextStartedActivity();
        assertEquals(EnterNewPasswordController.class.getName(), reset.getComponent().getClassName());
        assertEquals("abc", reset.getStringExtra("token"));

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:8443/children/invitation?token=xyz")));
        // An invitation link starts no screen of its own; its token is published through
        // AppService.subject.
        assertTrue(tokens.contains("xyz"));
    }
}
