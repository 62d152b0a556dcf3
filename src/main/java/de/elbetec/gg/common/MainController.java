package de.elbetec.gg.common;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.ChatView;
import de.elbetec.gg.home.slides.DocumentsView;
import de.elbetec.gg.home.slides.SingleChatView;
import de.elbetec.gg.login.slides.Welcome;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttonBars.BottomBarButton;
import de.elbetec.gg.ui.sideMenu.MenuPanel;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.utils.ListHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.util.List;

import m2.c;

/**
 * The task root: side menu, title bar and the calendar, chat and documents tabs for a registered
 * user, the Welcome slides for anyone else; it switches when the user logs in or out.
 */
public class MainController extends RootController {

    private static final int REQUEST_NOTIFICATIONS = 104;

    // "icon_calendar", "icon_chat", "icon_docs", or "" while a menu screen shows
    public String currentTab = "icon_calendar";
    private boolean registered;
    // ids of the active partners of the user the side menu was built with
    private List<Long> menuPartners;

    public static boolean isPartnerActive(User user, Partner partner) {
        return !user.isPartnerDeleted(partner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("currentTab", currentTab);
        }

        navigator.bottomBar.addButton("icon_calendar", CommonUtils.i18n("mp_calendar"));
        navigator.bottomBar.addButton("icon_chat", CommonUtils.i18n("mp_chat"));
        navigator.bottomBar.addButton("icon_docs", CommonUtils.i18n("mp_docs"));
        c tabClicks = new c<>((BottomBarButton b) -> showTab(b.icon), k2.b_2.e, k2.b_2.c);
        navigator.bottomBar.clicks.l(tabClicks);
        disposables.add(tabClicks);

        // The first screen is chosen at once from the stored user; later users switch it only
        // when they log in or out.
        UserService userService = Registry.getInstance().resolve(UserService.class);
        userService.getSubject();
        showStart(userService.lastKnownUser.isRegistered());
        c users = new c<>(this::onUser, k2.b_2.e, k2.b_2.c);
        userService.getSubject().i(e2.c.a()).l(users);
        disposables.add(users);

        // push messages are notifications, which Android 13 lets an app post only when allowed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !UtilsOS.isPermitted(this, GGConstants.NOTIFICATION_PERMISSIONS)) {
            requestPermissions(GGConstants.NOTIFICATION_PERMISSIONS, REQUEST_NOTIFICATIONS);
        }
    }

    // What waited for a registered user, once this screen is in front: an invitation link opened
    // before login goes on as the link's parcel, a push token not yet sent as onNewToken's.
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = Filesystem.getSharedPreferences();
        AppService appService = Registry.getInstance().resolve(AppService.class);
        String childToken = preferences.getString("child_token", null);
        if (registered && childToken != null) {
            preferences.edit().remove("child_token").apply();
            appService.send(new RxParcel("child_token").setMeta("token", childToken));
        }
        String pushToken = preferences.getString("push_token", null);
        if (registered && pushToken != null && !preferences.getBoolean("push_token_sent", false)) {
            appService.send(new RxParcel("push_token").setMeta("token", pushToken));
        }
    }

    private void onUser(User user) {
        if (user.isRegistered() != registered) showStart(user.isRegistered());
        List<Long> partners = ListHelper.map(ListHelper.filter(user.partners, (Partner p) -> isPartnerActive(user, p)), (Partner p) -> p.id);
        if (!partners.equals(menuPartners)) newSideMenu();
        menuPartners = partners;
    }

    // The side menu's chat entry keeps the user of the time the menu was built (MenuPanel joins its
    // clicks with the user once), so a user with other partners gets a new side menu.
    private void newSideMenu() {
        navigator.menuPanel.disposables.a();
        navigator.removeChild(navigator.menuPanel);
        navigator.menuPanel = new MenuPanel(navigator);
        navigator.appendChild(navigator.menuPanel);
        navigator.menuPanel.close(false);
        navigator.popUpView.view.bringToFront();
        navigator.setSideBarEnabled(registered);
        navigator.applyToChildren();
    }

    private void showStart(boolean registered) {
        this.registered = registered;
        navigator.setTitleBarEnabled(registered);
        navigator.setSideBarEnabled(registered);
        if (registered) {
            showTab(currentTab);
        } else {
            navigator.setBottomBarEnabled(false);
            navigator.replaceContentView(new Welcome(this), false);
        }
    }

    private void showTab(String tab) {
        NavigatorContentView view;
        if (tab.equals("icon_chat")) {
            view = chatView(Registry.getInstance().resolve(UserService.class).lastKnownUser);
        } else if (tab.equals("icon_docs")) {
            view = new DocumentsView(this);
        } else {
            tab = "icon_calendar";
            view = new CalendarView(this);
        }
        navigator.bottomBar.setCurrent(tab);
        navigator.setBottomBarEnabled(true);
        navigator.replaceContentView(view, false);
    }

    // as the side menu's chat entry: the one active partner's chat, else the list of chats
    private NavigatorContentView chatView(User user) {
        List<Partner> active = ListHelper.filter(user.partners, (Partner p) -> isPartnerActive(user, p));
        if (active.size() == 1) {
            SingleChatView chat = new SingleChatView(this);
            chat.type = Navigator.ContentViewType.chat;
            chat.partnerId = active.get(0).id;
            return chat;
        }
        return new ChatView(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentTab", currentTab);
    }
}
