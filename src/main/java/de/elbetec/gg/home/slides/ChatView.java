package de.elbetec.gg.home.slides;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.chat.ChatPartnerView;
import de.elbetec.gg.home.slides.chat.ChatWithPartnerController;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Chat overview: one row per partner who is not deleted, with the last message and the count of
 * unread messages. A row opens the chat with that partner on top of this screen.
 */
public class ChatView extends NavigatorContentView {
    private static final String TAG = "cv:";
    private final YLayout partnersList;

    public ChatView(Context context) {
        super(context);

        setFlex(1);
        type = Navigator.ContentViewType.chat;

        ScrollViewWithPanel scroll = new ScrollViewWithPanel(context);
        appendChild(scroll);
        partnersList = new YLayout(context);
        partnersList.configure(FamilyView::applyListLayout);
        scroll.panel.appendChild(partnersList);

        // rows are rebuilt for each user and whenever messages or their read status change
        f2.b_2 users = Registry.getInstance().resolve(UserService.class).getSubject();
        n2.p_2<RxParcel> updates = new n2.p_2<>(Registry.getInstance().resolve(AppService.class).subject,
                ChatView::isMessagesUpdated, 0);
        m2.c<List<YLayout>> rowsObserver = new m2.c<>(this::showRows, ChatView::logLoadError, k2.b_2.c);
        // The refresh parcel carries the user from users, whatever triggered it, so onChatParcel
        // can always read meta "user".
        new n2.k_2<RxParcel>(f2.b_2.h(users, updates).r(users, ChatView::buildRefreshParcel).i(e2.c.a()),
                parcel -> onChatParcel(context, parcel), 1)
                .l(rowsObserver);
        // Kept in disposables so this subscription is disposed together with the view's other
        // ones.
        disposables.add(rowsObserver);
    }

    /**
     * Rows are shown only for partners the user has not deleted.
     */
    public static boolean isPartnerActive(User user, Partner partner) {
        return !user.isPartnerDeleted(partner);
    }

    /**
     * Only these two AppService messages rebuild the rows; every other parcel on that subject is
     * ignored.
     */
    private static boolean isMessagesUpdated(RxParcel parcel) {
        return "updated_messages".equals(parcel.message) || "message_read_status_changed".equals(parcel.message);
    }

    /**
     * The trigger value is not used; the parcel exists to carry the user under "user".
     */
    private static RxParcel buildRefreshParcel(Object trigger, User user) {
        return new RxParcel("refresh").setMeta("user", user);
    }

    private static void logLoadError(Throwable e) {
        Log.e(TAG, "could not display chat partners: " + e.getLocalizedMessage());
    }

    /**
     * A row per active partner; without any, one row whose text asks to set up the family and
     * opens the family view.
     */
    public List<YLayout> onChatParcel(Context context, RxParcel parcel) {
        User user = parcel.gettMeta("user");
        List<YLayout> rows = ListHelper.map(ListHelper.filter(user.partners, p -> isPartnerActive(user, p)), this::createPartnerView);

        if (rows.isEmpty()) {
            YButton info = new YButton(context);
            info.applyStyles("white_panel");
            info.setPadding(YogaEdge.ALL, LayoutUtils.dp(17));
            YTextView text = new YTextView(context);
            text.applyStyles("label");
            text.setText(CommonUtils.i18n("no_partner"));
            info.appendChild(text);
            // Tapping replaces this content view with FamilyView instead of stacking it on top.
            m2.c<YButton> familyObserver = new m2.c<>(b -> navigator.replaceContentView(new FamilyView(context)), k2.b_2.e, k2.b_2.c);
            info.onClick().l(familyObserver);
            // Each rebuild without partners adds another observer to disposables.
            disposables.add(familyObserver);
            rows.add(info);
        }
        return rows;
    }

    YLayout createPartnerView(Partner partner) {
        ChatPartnerView view = new ChatPartnerView(getContext());
        view.partnerId = partner.id;
        view.setTitle(partner.getFullName());
        view.setIcon(CommonUtils.toIcon("icon_user"));

        // the partner's chat holds the messages SingleChatView lists: not deleted, no event
        MessageDao messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
        // Same filter as the unread count below, so both describe the same chat.
        QueryBuilder last = messageDao.queryBuilder();
        last.where(MessageDao.Properties.Partner.eq(partner.id),
                MessageDao.Properties.Deleted.eq(false), MessageDao.Properties.EventId.isNull());
        last.orderDesc(MessageDao.Properties.Date);
        // Ties on Date go to the higher ServerId, so two messages with the same timestamp still
        // give one fixed "last" message.
        last.orderDesc(MessageDao.Properties.ServerId);
        // With limit 1, unique() sees at most one row and returns null for a chat with no
        // messages.
        last.limit(1);
        Message message = (Message) last.unique();
        if (message != null) {
            // File messages have empty text, so the file name is shown in their place.
            view.setLastMessage(message.text.isEmpty() ? message.fileName : message.text);
            view.setDate(DateHelper.format(message.date, "dd.MM.yyyy HH:mm"));
        }

        QueryBuilder unread = messageDao.queryBuilder();
        // Only messages written by the partner are counted, so the user's own messages never add
        // to the unread number.
        unread.where(MessageDao.Properties.Author.eq(partner.id), MessageDao.Properties.IsRead.eq(false),
                MessageDao.Properties.Deleted.eq(false), MessageDao.Properties.EventId.isNull());
        view.setMessageCount(unread.count());

        m2.c<YButton> chatObserver = new m2.c<>(this::openChat, k2.b_2.e, k2.b_2.c);
        view.onClick().l(chatObserver);
        disposables.add(chatObserver);
        return view;
    }

    /**
     * Opens the partner's chat in its own screen, as a push does, so going back returns here.
     */
    void openChat(YButton btn) {
        Intent intent = new Intent(getContext(), ChatWithPartnerController.class);
        // The cast holds because openChat is subscribed only to ChatPartnerView rows.
        intent.putExtra("partnerId", ((ChatPartnerView) btn).partnerId);
        getContext().startActivity(intent);
    }

    private void showRows(List<YLayout> rows) {
        // Old rows are removed first so a rebuild replaces the list instead of adding to it.
        partnersList.removeChildren();
        partnersList.appendChild(rows);
        applyToChildren();
    }

    public void onFlyOutButton(FlyOut flyOut, YButton button) {
        navigator.showFlyOut(flyOut);
    }

    /**
     * Sets the title and shows the right title-bar button, which opens the info about the chat's
     * encryption.
     */
    @Override
    public void onAttachToNavigator(Navigator navigator) {
        super.onAttachToNavigator(navigator);

        navigator.titleBar.setTitle(CommonUtils.i18n("mp_chat"));
        navigator.titleBar.setRightButtonVisible(true);

        YLayout header = new YLayout(getContext());
        header.configure(SingleChatView::styleHeader);
        header.applyStyles("flyout.header");

        YTextView infoText = new YTextView(getContext());
        infoText.setText(CommonUtils.i18n("chat_info_text"));
        infoText.applyStyles("label");
        header.appendChild(infoText);

        FlyOut flyOut = new FlyOut(FlyOutType.message, "", header);
        // A new observer is added on every attach.
        m2.c<YButton> infoObserver = new m2.c<>(button -> onFlyOutButton(flyOut, button), k2.b_2.e, k2.b_2.c);
        navigator.titleBar.rightButton.onClick().l(infoObserver);
        disposables.add(infoObserver);

        navigator.setBottomBarEnabled(true);
    }
}
