/*
 * Robolectric tests of the documents tab, the information page from the side menu and the info
 * pages, all run against the backend service. parents() makes two accounts linked through a shared
 * child. Each test signs one parent in and starts the app through the splash as a launcher would.
 * A test finds views by their exact caption with a depth-first search and sends them touch events.
 * Time passes by idling the main looper in 100 ms steps while Thread.yield lets background threads
 * work, and waitFor polls like this with a 30 s wall-clock limit. Before the other parent signs
 * in, the first parent's controller is paused, stopped and destroyed.
 */
package de.elbetec.gg.home.slides;

import static de.elbetec.gg.Accounts.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elbetec.gg.Accounts;
import de.elbetec.gg.AppRule;
import de.elbetec.gg.common.ImageZoomController;
import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.login.SplashController;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Documents, LAG information and the info pages from the app's start against the backend
 * replacement; two parents share a child, each signing in on this device in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocumentsTest {

    /**
     * The application whose started activities and files and cache directories the tests check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRule host = new AppRule();

    /**
     * Each round moves the looper's clock by 100 ms, which also runs delayed posts, and then gives
     * the background threads a turn.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("not within 30 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.yield();
        }
    }

    /**
     * Ten rounds are one second of looper time. This lets delayed UI work finish, but unlike
     * waitFor it does not wait for any condition.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.yield();
        }
    }

    private static JSON json(Object parcel) {
        // The backend call's reply sits in the parcel's "json" meta.
        return (JSON) ((RxParcel) parcel).gettMeta("json");
    }

    /** Signs in again on this device, as the login screen does after another user left. */
    private static void signIn(String email) {
        // Clearing first makes the sign-in replace the stored user instead of adding to it.
        Registry.getInstance().resolve(UserService.class).clear();
        Accounts.signIn(email);
    }

    /** Eva and Tom, linked by Eva's invitation code for their child Mia; Tom is signed in. */
    private static String[] parents() {
        // The first account creates the invitation while it is signed in.
        String eva = Accounts.signUp("Eva").email;
        String token = Accounts.invitation();
        Registry.getInstance().resolve(UserService.class).clear();
        String tom = Accounts.signUp("Tom").email;
        // The second account follows the token. Index 0 of the result is the inviting parent, and
        // index 1 is the one who followed.
        first(Registry.getInstance().resolve(BackendService.class).acceptInvitationToken(new RxParcel(""), token));
        return new String[]{eva, tom};
    }

    // as Android does: the launcher, finished in onCreate, then the activity it goes on to
    private ActivityController<MainController> start() {
        // While it is created, the splash queues the MainController intent that the next line
        // builds.
        Robolectric.buildActivity(SplashController.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
        ActivityController<MainController> main = Robolectric.buildActivity(MainController.class, shadowOf(app).getNextStartedActivity()).setup();
        // Work the new screen posted, such as the first list fill, runs before the caller goes on.
        idle();
        return main;
    }

    private static void tap(View view) {
        // A press and release 10 ms apart at (1,1) make a short tap inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static View find(View root, Predicate<View> match) {
        // The search is depth-first in tree order, and the first match wins. Hidden views are
        // searched too, and null means no match.
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static Predicate<View> text(String text) {
        // Only the whole text matches, so captions that merely contain the text are not found.
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text(text)) != null;
    }

    /** Taps the button (or side-menu entry) with this caption. */
    private static void tapText(Activity activity, String caption) {
        View view = find(activity.getWindow().getDecorView(), text(caption));
        while (!(view instanceof ViewWithTouchEvents)) view = (View) view.getParent();
        tap(view);
    }

    private static void menu(MainController main, String entry) {
        main.navigator.menuPanel.open(false);
        // The idle lets the opened panel run its posted work before the entry is tapped.
        idle();
        tapText(main, entry);
    }

    private static ListView list(MainController main) {
        // The first ListView inside the current content, which is the tab's or the page's list.
        return (ListView) find(main.navigator.content.view, v -> v instanceof ListView);
    }

    private static int row(MainController main, String text) {
        ListView list = list(main);
        // Only the rows laid out on screen are searched, so the index is a child index. It is -1
        // when no row shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text(text)) != null) return i;
        }
        return -1;
    }

    /** The picture of the first document under the header row of a child or partner. */
    private static ImageView firstDocumentOf(MainController main, String member) {
        int header = row(main, member);
        // The documents of a member sit in the row right after the member's header. A missing
        // header (-1) makes this read row 0.
        View documents = list(main).getChildAt(header + 1);
        // A zero-width ImageView is not a shown document. With no such view, or no row, the result
        // is null.
        return documents == null ? null : (ImageView) find(documents, v -> v instanceof ImageView && v.getWidth() > 0);
    }

    /** Taps the member's header row, then the flyout's action, and answers the picker with file. */
    private static void upload(MainController main, String member, String action, File file) {
        waitFor(() -> row(main, member) >= 0);
        int header = row(main, member);
        // Clicking the header opens the flyout that holds the upload actions.
        list(main).performItemClick(list(main).getChildAt(header), header, header);
        idle();
        tapText(main, action);
        // The action must have started a content picker for a result, and this checks that
        // request.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker is answered with the file's Uri, as a gallery or file app would return it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private File photo() throws IOException {
        // A 40 by 30 blue PNG in the files directory. The tests later look for its name,
        // "strand.png", at the end of the stored file name.
        File photo = new File(app.getFilesDir(), "strand.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    private static MessageDao messages() {
        return Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
    }

    private static Message onlyMessage() {
        // Documents are stored as messages, and this helper fails unless exactly one exists.
        assertEquals(1, messages().loadAll().size());
        return messages().loadAll().get(0);
    }

    @Test
    public void photoUploadedForTheChildShowsInBothParentsDocuments() throws IOException {
        String[] parents = parents();
        signIn(parents[0]);
        ActivityController<MainController> eva = start();
        tap(eva.get().navigator.bottomBar.buttons.get("icon_docs").view);
        // The docs button puts a DocumentsView into the content.
        assertTrue(eva.get().navigator.content instanceof DocumentsView);
        waitFor(() -> row(eva.get(), "Mia") >= 0);
        // The partner's section comes below the child's, and it starts empty.
        assertTrue(row(eva.get(), "Tom Muster") > row(eva.get(), "Mia"));
        assertNull(firstDocumentOf(eva.get(), "Tom Muster"));

        upload(eva.get(), "Mia", CommonUtils.toIcon("icon_gallery_filled"), photo());
        // The upload is finished once the message has a server id.
        waitFor(() -> onlyMessage().serverId != null);
        assertTrue(onlyMessage().fileName.endsWith("strand.png"));
        assertNotNull(firstDocumentOf(eva.get(), "Mia").getDrawable());
        // The first parent's screen is closed before the other parent signs in.
        eva.pause().stop().destroy();

        signIn(parents[1]);
        MainController tom = start().get();
        tap(tom.navigator.bottomBar.buttons.get("icon_docs").view);
        // The other parent's tab loads the document and shows its picture.
        waitFor(() -> firstDocumentOf(tom, "Mia") != null && firstDocumentOf(tom, "Mia").getDrawable() != null);
        assertTrue(row(tom, "Eva Muster") > row(tom, "Mia"));
        Message received = onlyMessage();
        // The received file is cached under attachments, in a folder named after its author.
        assertTrue(new File(app.getCacheDir(), "attachments/" + received.author + "/" + received.fileName).exists());
    }

    @Test
    public void documentTapOpensAPhotoInTheZoomAndAPdfInAnotherApp() throws IOException {
        String[] parents = parents();
        signIn(parents[0]);
        MainController eva = start().get();
        tap(eva.navigator.bottomBar.buttons.get("icon_docs").view);
        upload(eva, "Mia", CommonUtils.toIcon("icon_gallery_filled"), photo());
        File pdf = new File(app.getFilesDir(), "zeugnis.pdf");
        // A minimal PDF file, written directly to the files directory.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        // This time the partner's section gets the file, through the attachment action.
        upload(eva, "Tom Muster", CommonUtils.toIcon("icon_attachment"), pdf);

        firstDocumentOf(eva, "Mia").performClick();
        Intent zoom = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageZoomController.class.getName(), zoom.getComponent().getClassName());
        ImageZoomController shown = Robolectric.buildActivity(ImageZoomController.class, zoom).setup().get();
        idle();
        // The zoom receives the picture's path in the "imagePath" extra and shows it.
        assertTrue(zoom.getStringExtra("imagePath").endsWith("strand.png"));
        assertNotNull(((ImageView) find(shown.getWindow().getDecorView(), v -> v instanceof ImageView)).getDrawable());

        firstDocumentOf(eva, "Tom Muster").performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A PDF opens through a chooser, which wraps a view intent of type application/pdf.
        Intent pdfIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdfIntent.getType());
        // The shared Uri ends in "_zeugnis.pdf", so the file name carries a prefix before the
        // original name.
        assertTrue(pdfIntent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("_zeugnis.pdf"));
    }

    @Test
    public void onlyTheAuthorMayDeleteADocument() throws IOException {
        String[] parents = parents();
        signIn(parents[0]);
        ActivityController<MainController> eva = start();
        tap(eva.get().navigator.bottomBar.buttons.get("icon_docs").view);
        upload(eva.get(), "Mia", CommonUtils.toIcon("icon_gallery_filled"), photo());
        waitFor(() -> onlyMessage().serverId != null);
        eva.pause().stop().destroy();

        signIn(parents[1]);
        ActivityController<MainController> tom = start();
        tap(tom.get().navigator.bottomBar.buttons.get("icon_docs").view);
        waitFor(() -> firstDocumentOf(tom.get(), "Mia") != null);
        // A long press by the parent who is not the author shows a refusal and not a confirmation.
        firstDocumentOf(tom.get(), "Mia").performLongClick();
        idle();
        assertTrue(shows(tom.get(), CommonUtils.i18n("cannot_delete_partner_message")));
        // OK only closes the notice, and the document and its row stay.
        tapText(tom.get(), "OK");
        assertFalse(onlyMessage().deleted);
        assertNotNull(firstDocumentOf(tom.get(), "Mia"));
        tom.pause().stop().destroy();

        signIn(parents[0]);
        MainController author = start().get();
        tap(author.navigator.bottomBar.buttons.get("icon_docs").view);
        waitFor(() -> firstDocumentOf(author, "Mia") != null);
        // The author's long press asks for a confirmation, and the confirmation removes the
        // message from the database.
        firstDocumentOf(author, "Mia").performLongClick();
        idle();
        assertTrue(shows(author, CommonUtils.i18n("confirm_delete_document")));
        tapText(author, CommonUtils.i18n("confirm"));
        waitFor(() -> messages().loadAll().isEmpty());
        assertNull(firstDocumentOf(author, "Mia"));
    }

    @Test
    public void documentOfAPartnerWithoutSectionLeavesTheListShown() {
        Accounts.signUp("Lea");
        Message document = new Message();
        // The partner id 77 matches no section, and a server id with dirty set to false mark the
        // row as already uploaded.
        document.partner = 77;
        document.fileName = "zeugnis.pdf";
        document.serverId = 999L;
        document.dirty = false;
        messages().save(document);
        // the start's update ends within the test, so that none of its work runs on into the next one
        AtomicBoolean updated = new AtomicBoolean();
        Registry.getInstance().resolve(AppService.class).subject.l(new m2.c<>(parcel -> {
            if (((RxParcel) parcel).message.equals("is_loading_updates_finished")) updated.set(true);
        }, k2.b_2.e, k2.b_2.c));
        MainController main = start().get();
        tap(main.navigator.bottomBar.buttons.get("icon_docs").view);
        // The tab shows the notice for an account without a partner instead of failing on the
        // unmatched document.
        waitFor(() -> shows(main, CommonUtils.i18n("no_partner")));
        waitFor(updated::get);
    }

    @Test
    public void lagPageListsTheServersCategoriesWithTheirDocuments() {
        Accounts.signUp("Lea");
        // The categories are fetched directly from the backend to learn the names the page must
        // show.
        JSON category = json(first(Registry.getInstance().resolve(BackendService.class).getDocuments(new RxParcel("get"))))
                .q("document_categories").array().get(0);
        JSON document = category.q("documents").array().get(0);
        MainController main = start().get();
        // "Informationen" in the side menu opens the LAG page with its own title.
        menu(main, "Informationen");
        assertTrue(main.navigator.content instanceof LAGInfoView);
        assertEquals(CommonUtils.i18n("lag_info_title"), main.navigator.titleBar.getTitle());
        waitFor(() -> row(main, category.q("category").q("name").stringValue()) >= 0);
        int header = row(main, category.q("category").q("name").stringValue());
        // The category's first document is the row right after the category header.
        assertEquals(header + 1, row(main, document.q("title").stringValue()));
        assertTrue(shows(main, document.q("description").stringValue()));
        // its picture comes from image_url into the cache and shows in the document's card
        waitFor(() -> ((ImageView) find(list(main).getChildAt(header + 1), v -> v instanceof ImageView)).getDrawable() != null);
        // The picture is cached under attachments/lagDoc with the file name the server gave.
        assertTrue(new File(app.getCacheDir(), "attachments/lagDoc/" + document.q("image_filename").stringValue()).exists());
    }

    @Test
    public void downloadTheServerRefusesWritesNoFile() {
        Accounts.signUp("Lea");
        JSON document = json(first(Registry.getInstance().resolve(BackendService.class).getDocuments(new RxParcel("get"))))
                .q("document_categories").array().get(0).q("documents").array().get(0);
        String name = document.q("image_filename").stringValue(), url = document.q("image_url").stringValue();
        BackendService backend = Registry.getInstance().resolve(BackendService.class);
        // downloads run one after another: once the second file is there, the first one was tried
        backend.downloadAttachment("fehlt.png", url.replace(name, "fehlt.png"), "lagDoc");
        backend.downloadAttachment(name, url, "lagDoc");
        waitFor(() -> new File(app.getCacheDir(), "attachments/lagDoc/" + name).exists());
        // The refused download leaves no file behind, not even an empty one.
        assertFalse(new File(app.getCacheDir(), "attachments/lagDoc/fehlt.png").exists());
    }

    @Test
    public void infoPagesShowTheirContentAndTheirButtonsGoWhereTheMenuSays() {
        Accounts.signUp("Lea");
        MainController main = start().get();
        menu(main, "Über die App");
        assertTrue(main.navigator.content instanceof InfoView);
        assertEquals("Über die App", main.navigator.titleBar.getTitle());
        assertTrue(shows(main, "Gemeinsam für die Kinder"));

        menu(main, "Erste Schritte");
        assertEquals(CommonUtils.i18n("first_steps_title"), main.navigator.titleBar.getTitle());
        assertTrue(shows(main, CommonUtils.i18n("fs_4_caption")));
        // "start" on the first-steps page goes on to the family view.
        tapText(main, CommonUtils.i18n("start"));
        assertTrue(main.navigator.content instanceof FamilyView);

        String[][] links = {{"AGB", "agb_url"}, {"Datenschutz", "datenschutz_url"}, {"Impressum", "impressum_url"}};
        for (String[] link : links) {
            // Each legal menu entry starts a view intent for the URL of its i18n key instead of
            // showing a page.
            menu(main, link[0]);
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(CommonUtils.i18n(link[1]), browser.getDataString());
        }
    }
}
