/*
 * Tests the partner chat in Robolectric: encrypted text and file messages between two linked
 * accounts, deleting a message, the chat tab and side menu, the rules that refuse input, and both
 * export screens. There are two kinds of setup. In one, real accounts are created with Accounts
 * and linked through an invitation, and wipe and signIn switch which parent is on the device. In
 * the other, a user with partners and messages is written straight into UserService and the
 * message DAO, with no server call. Screens are reached through their YLayout trees by child index
 * and driven with touch events; await advances the looper clock while waiting.
 */
package de.elbetec.gg.home.slides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.elbetec.gg.Accounts.first;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elbetec.gg.Accounts;
import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.ImageZoomController;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.home.slides.chat.ChatWithPartnerController;
import de.elbetec.gg.home.slides.chat.DurationExportController;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.PartnerPermission;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUpView;
import de.elbetec.gg.utils.ExportDateHolder;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.layout.YLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The chat with the partner through its screens, two linked accounts on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Attachment content for the PDF cases; the tests check the file name and MIME type, not the
     * pages.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserService users = Registry.getInstance().resolve(UserService.class);
    private final BackendService backend = Registry.getInstance().resolve(BackendService.class);
    /**
     * Set by link; tests built on storeUser leave both null.
     */
    private User userA, userB;

    @Rule
    public final AppRule host = new AppRule();

    /**
     * Runs the main looper, its clock going along, until the condition holds (at most 60 s: key
     * generation is slow on a busy machine).
     */
    private static void await(BooleanSupplier condition) {
        // Unlike a plain idle, idleFor moves the looper's clock forward 10 ms on each round, so
        // delayed posts also run. The 10 ms sleep gives background threads real time to work. An
        // interrupt fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static RxParcel request(JSON body) {
        return new RxParcel("").setMeta("request", body);
    }

    /**
     * Two parents on one device: the account signed in last is wiped (UserService.clear, as on
     * logout) twice, what it still had on its way landing in between, as if the next parent used
     * another device.
     */
    private void wipe() {
        // The 2000 ms wait runs the looper for about two hundred rounds, so work still under way
        // can land; the second clear then removes whatever that work stored.
        users.clear();
        long settled = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > settled);
        users.clear();
    }

    /** Signs in as the login screen does and lets the registration check set up the user and keys. */
    private User signIn(String email, boolean storePassword) {
        // Each sign-in starts by wiping, so the device never carries the previous parent's data
        // into the next login.
        wipe();
        AuthService auth = Registry.getInstance().resolve(AuthService.class);
        first(auth.checkLogin((RxParcel) first(auth.login(request(JSONBuilder.object().v("user", JSONBuilder.object()
                .v("auth_by", "password").v("email", email).v("password", Accounts.PASSWORD).build()).build())))));
        // the login screen keeps the password on the device for the key export
        if (storePassword) {
            Registry.getInstance().resolve(PasswordStorageService.class).setData(GGConstants.KeyTypes.userPassword.key, Accounts.PASSWORD);
        }
        // Returns the user that the registration check puts into its parcel's "user" meta.
        return (User) ((RxParcel) first(users.doRegistrationCheck(null))).gettMeta("user");
    }

    private void link() {
        // The usual setup: both accounts are created through Accounts.signUp.
        link(true);
    }

    /** Anna invites Ben to her child; Ben, signed in last, follows the invitation. */
    private void link(boolean annasKeyOnTheServer) {
        // When false, the first account is registered by hand and signed in without storing its
        // password. This is the setup withoutThePartnersKeyTheMessageStaysOnTheDevice uses.
        if (annasKeyOnTheServer) {
            userA = Accounts.signUp("Anna");
        } else {
            String email = "anna." + System.nanoTime() + "@example.org";
            first(Registry.getInstance().resolve(AuthService.class).register(request(JSONBuilder.object().v("user", JSONBuilder.object()
                    .v("first_name", "Anna").v("last_name", "Muster").v("password", Accounts.PASSWORD).v("email", email).build()).build())));
            userA = signIn(email, false);
        }
        // The token is taken while the first account is signed in. The device is then wiped before
        // the second account signs up and accepts the token on the server. A final registration
        // check makes the partner known locally.
        String token = Accounts.invitation();
        wipe();
        userB = Accounts.signUp("Ben");
        first(backend.acceptInvitationToken(new RxParcel(""), token));
        first(users.doRegistrationCheck(null));
    }

    private ChatWithPartnerController openChatScreen(long partnerId) {
        // The partner is passed as the partnerId extra; the idle lets work posted during setup run
        // before the screen is used.
        ChatWithPartnerController screen = Robolectric.buildActivity(ChatWithPartnerController.class,
                new Intent(app, ChatWithPartnerController.class).putExtra("partnerId", partnerId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private SingleChatView openChat(long partnerId) {
        return (SingleChatView) openChatScreen(partnerId).navigator.content;
    }

    /** The button (a YButton) under root whose caption is the given text. */
    private static YButton button(YLayout root, String caption) {
        // Depth first, trying root before its children. A YButton matches when the caption is one
        // of its view's texts, so a row with more texts still matches its name. Without a match
        // the result is null, and callers that go on to .view then fail with a
        // NullPointerException.
        if (root instanceof YButton && texts(root.view).contains(caption)) return (YButton) root;
        for (YLayout child : root.children) {
            YButton found = button(child, caption);
            if (found != null) return found;
        }
        return null;
    }

    /** Photo icon, then the fly-out's gallery or PDF action; the picker answers with the file. */
    private static void pick(ChatWithPartnerController screen, String action, File file) {
        // The photo icon lives in the chat content and the chosen action in the fly-out. The
        // picker started for a result is answered with RESULT_OK and the file's URI as its data.
        tap(button(screen.navigator.content, CommonUtils.toIcon("icon_photo")).view);
        tap(button(screen.navigator.flyOutView, CommonUtils.toIcon(action)).view);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String name, byte[] content) throws IOException {
        // Written into the app's files directory; the same name overwrites an earlier file.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private byte[] png() throws IOException {
        // A real 40×30 RGB image encoded by ImageIO, so the zoom screen has something it can
        // decode into a drawable.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void tap(View view) {
        // The idle before the touch lets pending layout and posts run first; the idle after lets
        // the tap's work run.
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(SingleChatView chat, String text) {
        // Child 2 of the chat view is the input panel. Its child 1 holds the EditText as its first
        // child, and its child 2 is the send button. These indexes follow the layout order.
        YLayout panel = chat.children.get(2);
        ((EditText) panel.children.get(1).children.get(0).view).setText(text);
        tap(panel.children.get(2).view);
    }

    /** The signed-in user's messages of the last week as the server holds them. */
    private List<JSON> onTheServer() {
        // Fetches the signed-in user's messages with clean_refresh set and returns the messages
        // array of the answer.
        RxParcel answer = (RxParcel) first(backend.getMessages(new RxParcel("").setMeta("clean_refresh", true)));
        return ((JSON) answer.gettMeta("json")).q("messages").array();
    }

    private static List<Message> messages() {
        // Local rows whose EventId is null; the tests treat these as the chat messages.
        return Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.EventId.isNull()).list();
    }

    /**
     * The second account sends. Once the local row has a server id, the server's content must
     * differ from the typed text and carry a key_id. The first account then refreshes, gets the
     * decrypted text, and sees it listed. Finally the sender refreshes, and the eye icon appears
     * in its list.
     */
    @Test
    public void messageGoesEncryptedAndThePartnerReadsIt() {
        link();
        SingleChatView chat = openChat(userA.id);
        send(chat, "Hallo Anna");
        await(() -> messages().size() == 1 && messages().get(0).serverId != null);

        JSON stored = onTheServer().get(0);
        assertNotEquals("Hallo Anna", stored.q("content").stringValue());
        assertNotNull(stored.q("key_id").longValue());

        // Anna, on her device, refreshes: the text arrives decrypted and shows, and she marks it read
        signIn(userA.email, true);
        chat = openChat(userB.id);
        tap(button(chat, CommonUtils.toIcon("icon_refresh")).view);
        await(() -> messages().size() == 1 && messages().get(0).status == 7);
        assertEquals("Hallo Anna", messages().get(0).text);
        View annasList = chat.children.get(1).view;
        await(() -> texts(annasList).contains("Hallo Anna"));

        // Ben sees the status: read
        signIn(userB.email, true);
        chat = openChat(userA.id);
        tap(button(chat, CommonUtils.toIcon("icon_refresh")).view);
        View bensList = chat.children.get(1).view;
        await(() -> texts(bensList).contains(CommonUtils.toIcon("icon_eye")));
    }

    /**
     * A PNG and a PDF are sent, and both rows must reach the server. On the receiving side, the
     * refresh downloads two files into the cache folder attachments/ plus the partner's id. The
     * first row opens ImageZoomController with a decoded drawable. The second row starts a chooser
     * whose inner intent views application/pdf with the stream path ending in the file name.
     */
    @Test
    public void photoAndPdfGoAsAttachmentsAndOpenOnThePartnersSide() throws IOException {
        link();
        ChatWithPartnerController screen = openChatScreen(userA.id);
        pick(screen, "icon_gallery_filled", file("Strand.png", png()));
        pick(screen, "icon_attachment", file("Zeugnis.pdf", PDF));
        await(() -> messages().size() == 2 && messages().stream().allMatch(m -> m.serverId != null));

        signIn(userA.email, true);
        screen = openChatScreen(userB.id);
        tap(button(screen.navigator.content, CommonUtils.toIcon("icon_refresh")).view);
        File received = new File(app.getCacheDir(), "attachments/" + userB.id);
        await(() -> received.list() != null && received.list().length == 2);
        ListView list = list(screen);
        await(() -> list.getChildCount() == 2 && texts(list).stream().anyMatch(t -> t.endsWith("Zeugnis.pdf")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent zoom = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageZoomController.class.getName(), zoom.getComponent().getClassName());
        ImageZoomController image = Robolectric.buildActivity(ImageZoomController.class, zoom).setup().get();
        assertNotNull(((ImageView) image.navigator.content.children.get(0).view).getDrawable());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        assertTrue(((Uri) viewer.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Zeugnis.pdf"));
    }

    /**
     * A long press on the sender's own message and confirming the pop-up remove the local row. On
     * the server the message stays, and a row of messages_users has deleted_at set exactly when it
     * belongs to the sender, userB.
     */
    @Test
    public void ownFileMessageIsDeletedByALongPress() throws IOException {
        link();
        ChatWithPartnerController screen = openChatScreen(userA.id);
        pick(screen, "icon_attachment", file("Zeugnis.pdf", PDF));
        await(() -> messages().size() == 1 && messages().get(0).serverId != null);
        ListView list = list(screen);
        await(() -> list.getChildCount() == 1);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        tap(button(screen.navigator.popUpView, screen.navigator.popUpView._alert.confirmLabel).view);
        await(() -> messages().isEmpty());
        for (JSON row : onTheServer().get(0).q("messages_users").array()) {
            assertEquals(row.q("user_id").longValue().equals(userB.id), row.q("deleted_at").stringValue() != null);
        }
    }

    /**
     * No server is involved: the stored user has partners 7 and 9 and one unread message from 7.
     * The chat tab's row for the first partner shows that text and the count 1. Tapping the row
     * starts ChatWithPartnerController, which lists the message.
     */
    @Test
    public void chatTabListsThePartnersWithUnreadMessagesAndOpensAChat() {
        storeUser(partner(7, "Anna"), partner(9, "Carl"));
        saveMessage(7, "Bis morgen");

        Robolectric.buildActivity(SplashController.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        MainController main = Robolectric.buildActivity(MainController.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(main.navigator.bottomBar.buttons.get("icon_chat").view);
        assertTrue(main.navigator.content instanceof ChatView);
        YButton anna = button(main.navigator.content, "Anna Muster");
        assertTrue(texts(anna.view).containsAll(Arrays.asList("Bis morgen", "1")));
        assertNotNull(button(main.navigator.content, "Carl Muster"));

        tap(anna.view);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatWithPartnerController.class.getName(), chat.getComponent().getClassName());
        ChatWithPartnerController screen = Robolectric.buildActivity(ChatWithPartnerController.class, chat).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list(screen)).contains("Bis morgen"));
    }

    /**
     * The user is stored first without partners and then with partner 7, after the main screen is
     * already up. The side menu's chat entry then opens the single chat for 7. After a second
     * partner is added, it opens the list instead. There, two messages share one timestamp, and
     * the row must show the one saved second, with server id 71.
     */
    @Test
    public void sideMenuChatFollowsThePartnersLinkedSinceTheStartAndTheRowShowsTheNewestMessage() {
        Robolectric.buildActivity(SplashController.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        MainController main = AppRule.next(MainController.class);
        // registered through the Welcome screen, then linked with Anna, in this run of the app
        storeUser();
        storeUser(partner(7, "Anna"));
        shadowOf(Looper.getMainLooper()).idle();
        main.navigator.menuPanel.open(false);
        tap(button(main.navigator.menuPanel, CommonUtils.i18n("mp_chat")).view);
        assertEquals(7, ((SingleChatView) main.navigator.content).partnerId);

        storeUser(partner(7, "Anna"), partner(9, "Carl"));
        Date second = new Date();
        saveMessage(7, "Bis morgen", 70L, second);
        saveMessage(7, "Bis gleich", 71L, second);
        shadowOf(Looper.getMainLooper()).idle();
        main.navigator.menuPanel.open(false);
        tap(button(main.navigator.menuPanel, CommonUtils.i18n("mp_chat")).view);
        assertTrue(texts(button(main.navigator.content, "Anna Muster").view).contains("Bis gleich"));
    }

    /**
     * Saves a user with the fixed id 1, which nothingSaved relies on, replacing whatever user was
     * stored.
     */
    private User storeUser(Partner... partners) {
        User user = new User();
        user.id = 1L;
        user.accessToken = "token";
        user.uuid = "uuid";
        user.partners.addAll(Arrays.asList(partners));
        users.save(user);
        return user;
    }

    /** An unread message from the partner, received now. */
    private static void saveMessage(long partnerId, String text) {
        // Server id 70 is the default; the overload with an explicit id lets a test save two
        // messages with distinct ids.
        saveMessage(partnerId, text, 70L, new Date());
    }

    private static void saveMessage(long partnerId, String text, long serverId, Date date) {
        // Author and partner are both the partner's id, so the message counts as received from
        // that partner rather than sent.
        Message message = new Message();
        message.text = text;
        message.author = partnerId;
        message.partner = partnerId;
        message.serverId = serverId;
        message.date = date;
        message.isRead = false;
        Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().save(message);
    }

    // of user 1 (storeUser); a previous test's late work may leave a partner's message behind
    private static boolean nothingSaved() {
        // Holds when no chat row has user 1 as its author.
        return messages().stream().noneMatch(message -> message.author == 1);
    }

    private static UserToChild relation(long userId, int settings) {
        // A relation between the user and child 3, with a settings bitmask.
        UserToChild relation = new UserToChild();
        relation.userId = userId;
        relation.childId = 3;
        relation.settings = settings;
        return relation;
    }

    /** Runs the action and returns the message of the pop-up it showed. */
    private static String popUpAfter(Navigator navigator, Runnable action) {
        // Compares the alert object by identity, so a new pop-up is detected even when its message
        // equals the previous one's.
        PopUp before = navigator.popUpView._alert;
        action.run();
        assertNotSame("no pop-up", before, navigator.popUpView._alert);
        return navigator.popUpView._alert.message;
    }

    /**
     * Text that is only whitespace, 1007 characters of text, and a file one byte over
     * UPLOAD_BYTES_LIMIT each bring their own pop-up. No message by user 1 may be saved.
     */
    @Test
    public void emptyOrTooLongTextAndFilesOverOneMiBAreRefused() throws IOException {
        storeUser(partner(7, "Anna"));
        ChatWithPartnerController screen = openChatScreen(7);
        SingleChatView chat = (SingleChatView) screen.navigator.content;
        assertEquals(CommonUtils.i18n("chat_no_text_error"), popUpAfter(chat.navigator, () -> send(chat, "  \n ")));
        assertEquals(CommonUtils.i18n("chat_text_too_long_error"), popUpAfter(chat.navigator, () -> send(chat, "x".repeat(1007))));
        File big = file("Scan.pdf", new byte[(int) BackendService.UPLOAD_BYTES_LIMIT + 1]);
        assertEquals(CommonUtils.i18n("file_too_big"), popUpAfter(chat.navigator, () -> pick(screen, "icon_attachment", big)));
        assertTrue(nothingSaved());
    }

    @Test
    public void chatTurnedOffInThePartnersSettingsRefusesTextAndFiles() {
        // The user's own relation keeps settings 7. The partner's relation is 7 with the CHATS
        // bit, 1 shifted left by its value, cleared.
        storeUser(partner(7, "Anna")).relations.addAll(Arrays.asList(relation(1, 7), relation(7, 7 & ~(1 << PartnerPermission.CHATS.value))));
        ChatWithPartnerController screen = openChatScreen(7);
        Navigator navigator = screen.navigator;
        // The refusal shows as soon as the screen opens. Sending text and tapping the photo icon
        // each bring it again, and the fly-out gets no alert.
        assertEquals(CommonUtils.i18n("chat_not_enabled"), navigator.popUpView._alert.message);
        SingleChatView chat = (SingleChatView) navigator.content;
        assertEquals(CommonUtils.i18n("chat_not_enabled"), popUpAfter(navigator, () -> send(chat, "Hallo")));
        assertEquals(CommonUtils.i18n("chat_not_enabled"), popUpAfter(navigator,
                () -> tap(button(chat, CommonUtils.toIcon("icon_photo")).view)));
        assertNull(navigator.flyOutView._alert);
        assertTrue(nothingSaved());
    }

    @Test
    public void withoutThePartnersKeyTheMessageStaysOnTheDevice() {
        // The first account is created without a stored password. Its message stays local: a
        // forced account update leaves the server empty and serverId null, and the row shows the
        // clock icon.
        link(false);
        SingleChatView chat = openChat(userA.id);
        send(chat, "Hallo Anna");
        first(backend.scheduleAccountUpdate("message"));
        assertTrue(onTheServer().isEmpty());
        assertNull(messages().get(0).serverId);
        await(() -> texts(chat.children.get(1).view).contains(CommonUtils.toIcon("icon_clock")));
    }

    /**
     * The save icon asks to export the chat, and confirming starts the export.
     */
    @Test
    public void chatExportRunsUpToThePdf() {
        storeUser(partner(7, "Anna"));
        saveMessage(7, "Bis morgen");
        ChatWithPartnerController screen = openChatScreen(7);
        tap(button(screen.navigator.content, CommonUtils.toIcon("icon_save")).view);
        PopUpView popUp = screen.navigator.popUpView;
        assertEquals(CommonUtils.i18n("export_chat"), popUp._alert.title);
        tap(button(popUp, popUp._alert.confirmLabel).view);
        // Robolectric has no native part for android.graphics.pdf.PdfDocument: its document counts
        // as closed from the start, so here the export ends at its first page in the export's
        // error pop-up; on a device the PDF is written and opens in a viewer.
        await(() -> "Chat Export Error".equals(popUp._alert.title));
        assertEquals("document is closed!", popUp._alert.message);
    }

    @Test
    public void durationExportTakesWholeDaysWithOneTo300Messages() {
        storeUser(partner(7, "Anna"));
        DurationExportController empty = Robolectric.buildActivity(DurationExportController.class).setup().get();
        tap(button(empty.navigator.content, CommonUtils.i18n("save")).view);
        assertEquals(CommonUtils.i18n("toast_chose_export_range"), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        saveMessage(7, "Bis morgen");
        DurationExportController export = Robolectric.buildActivity(DurationExportController.class).setup().get();
        tap(button(export.navigator.content, CommonUtils.i18n("save")).view);
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, -1);
        assertEquals(DateHelper.format(from.getTime(), "yyyyMMdd") + "000000",
                DateHelper.format(ExportDateHolder.getInstance().getExportFromDate(), "yyyyMMddHHmmss"));
        assertEquals(DateHelper.format(new Date(), "yyyyMMdd") + "235959",
                DateHelper.format(ExportDateHolder.getInstance().getExportToDate(), "yyyyMMddHHmmss"));
    }

    private static Partner partner(long id, String firstName) {
        // A partner with the given id and first name and the last name Muster; tests match rows by
        // the full name.
        Partner partner = new Partner();
        partner.id = id;
        partner.first_name = firstName;
        partner.last_name = "Muster";
        partner.deletedAt = "";
        return partner;
    }

    private static ListView list(ChatWithPartnerController screen) {
        // Child 1 of the chat content is the message ListView.
        return (ListView) screen.navigator.content.children.get(1).view;
    }

    private static List<String> texts(View view) {
        // Unlike a visibility-filtered walk, this one collects every TextView under the view,
        // hidden ones included, in depth-first order.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
