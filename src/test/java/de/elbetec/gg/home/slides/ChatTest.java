package de.elbetec.gg.home.slides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.home.slides.chat.ChatWithPartnerController;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat with the partner (jobs J29-J36) through its screens, two linked accounts on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserService users = Registry.getInstance().resolve(UserService.class);
    private final BackendService backend = Registry.getInstance().resolve(BackendService.class);
    private String emailA, emailB;
    private User userA, userB;

    @Rule
    public final AppRule host = new AppRule();

    /** The first item of a stream, with the main looper run while it comes. */
    private static Object first(f2.c stream) {
        AtomicReference<Object> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        ((f2.b_2) stream).l(new m2.c<>(value -> item.compareAndSet(null, value), error::set, () -> item.compareAndSet(null, "completed")));
        await(() -> item.get() != null || error.get() != null);
        if (error.get() != null) throw new AssertionError(error.get());
        return item.get();
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private static RxParcel request(JSON body) {
        return new RxParcel("").setMeta("request", body);
    }

    /** Signs in as the login screen does and lets the registration check set up the user and keys. */
    private User signIn(String email) {
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        users.clear();
        first(auth.checkLogin((RxParcel) first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("auth_by", "password").v("email", email).v("password", "geheim12").build()).build())))));
        // as the login screen does: the password stays on the device for the key export
        Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, "geheim12");
        return (User) ((RxParcel) first(users.doRegistrationCheck(null))).gettMeta("user");
    }

    private String register(String firstName) {
        String email = firstName.toLowerCase() + "." + System.nanoTime() + "@example.org";
        first(Registry.getInstance().resolve(AuthService.class).register(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("first_name", firstName).v("last_name", "Muster").v("password", "geheim12").v("email", email).build()).build())));
        return email;
    }

    /** Anna invites Ben to her child; Ben, signed in last, follows the invitation. */
    private void link() {
        emailA = register("Anna");
        userA = signIn(emailA);
        RxParcel child = (RxParcel) first(backend.createChild(request(JSONBuilder.object()
                .v("child", JSONBuilder.object().v("name", "Mia").v("encrypted_key", "").build()).build())));
        Long childId = ((JSON) child.gettMeta("json")).q("child").q("id").longValue();
        RxParcel code = (RxParcel) first(backend.createInvitationToken(request(JSONBuilder.object()
                .v("children", JSONBuilder.object().v("ids", Arrays.asList(childId)).build()).build())));
        String token = ((JSON) code.gettMeta("json")).q("token").stringValue();
        emailB = register("Ben");
        signIn(emailB);
        first(backend.acceptInvitationToken(new RxParcel(""), token));
        userB = (User) ((RxParcel) first(users.doRegistrationCheck(null))).gettMeta("user");
    }

    private SingleChatView openChat(long partnerId) {
        ChatWithPartnerController screen = Robolectric.buildActivity(ChatWithPartnerController.class,
                new Intent(app, ChatWithPartnerController.class).putExtra("partnerId", partnerId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SingleChatView) screen.navigator.content;
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(SingleChatView chat, String text) {
        YLayout panel = chat.children.get(2);
        ((EditText) panel.children.get(1).children.get(0).view).setText(text);
        tap(panel.children.get(2).view);
    }

    private static List<Message> messages() {
        return Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.EventId.isNull()).list();
    }

    @Test
    public void messageGoesEncryptedAndThePartnerReadsIt() {
        link();
        SingleChatView chat = openChat(userA.id);
        send(chat, "Hallo Anna");
        await(() -> messages().size() == 1 && messages().get(0).serverId != null);

        JSON stored = ((JSON) ((RxParcel) first(backend.getMessages(new RxParcel("").setMeta("clean_refresh", true)))).gettMeta("json")).q("messages").array().get(0);
        assertNotEquals("Hallo Anna", stored.q("content").stringValue());
        assertNotNull(stored.q("key_id").longValue());

        // Anna, on her device, refreshes: the text arrives decrypted and shows, and she marks it read
        signIn(emailA);
        chat = openChat(userB.id);
        tap(chat.children.get(0).children.get(0).children.get(0).view);
        await(() -> messages().size() == 1 && messages().get(0).status == 7);
        assertEquals("Hallo Anna", messages().get(0).text);
        assertTrue(texts(chat.children.get(1).view).contains("Hallo Anna"));

        // Ben sees the status: read
        signIn(emailB);
        chat = openChat(userA.id);
        tap(chat.children.get(0).children.get(0).children.get(0).view);
        View list = chat.children.get(1).view;
        await(() -> texts(list).contains(CommonUtils.toIcon("icon_eye")));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
