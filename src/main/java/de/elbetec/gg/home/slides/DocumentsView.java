/*
 * Shows the user's document messages grouped by family member: one header row per child and per
 * partner not marked deleted, each followed by rows of up to three documents. The constructor
 * wires buildRefreshParcel, queryMessages and populateItems into one chain, and they hand data on
 * through RxParcel meta keys "user", "children", "partners" and "messages", which must stay in
 * step. Tapping a member row stores it in clickedFamilyMember and clickedPath and checks the
 * DOCUMENTS permission before offering file actions. A gallery image picked afterwards is saved by
 * saveDocumentMessage as a new message addressed from that stored click state, then synced to the
 * backend.
 */
package de.elbetec.gg.home.slides;

import util.LogUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.chat.ChatDelegate;
import de.elbetec.gg.home.slides.chat.GetFileActionsView;
import de.elbetec.gg.home.slides.documents.DocumentPath;
import de.elbetec.gg.home.slides.documents.FamilyMemberPath;
import de.elbetec.gg.home.slides.documents.InfoCollectionPath;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.PartnerPermission;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.list.ListAdapter;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ListHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class DocumentsView extends NavigatorContentView {
    protected static final String TAG = "dv:";
    /**
     * Gets its userId in buildRefreshParcel and its navigator in onAttachToNavigator; it supplies
     * the gallery images that become document messages.
     */
    private final ChatDelegate chatDelegate = new ChatDelegate();
    /**
     * Result of the permission check in the most recent member click; it decides between showing
     * the file-action flyout and the "chat_not_enabled" alert.
     */
    private boolean isChatEnabled = false;
    private ListView cv;
    private final ListAdapter adapter = new ListAdapter();
    private YLayout tv;
    /**
     * Only given a value when the list is first built and after a document is saved;
     * buildRefreshParcel ignores the number, so 0 and 33 carry no meaning there.
     */
    private final u2.d_2<Integer> trigger = new u2.d_2<>();
    /**
     * Id of the last tapped member row, or null before any tap; -1 is a special id that skips the
     * permission check, and saveDocumentMessage also falls back to -1 while this is null.
     */
    private Long clickedFamilyMember;
    /**
     * Null until buildRefreshParcel has run; onItemClick reads its relations for member rows.
     */
    private User myUser;
    private FamilyMemberPath clickedPath;

    public DocumentsView(final Context context) {
        super(context);

        setFlex(1f);
        type = Navigator.ContentViewType.documents;

        YLayout yLayout = new YLayout(context);
        yLayout.configure(DocumentsView::styleFullScreenColumn);
        appendChild(yLayout);

        // Dividers, cache colour and selector are cleared so the rows draw their own look without
        // list chrome.
        cv = new ListView(context);
        cv.setDividerHeight(0);
        cv.setDivider(null);
        cv.setCacheColorHint(Color.TRANSPARENT);
        cv.setSelector(new StateListDrawable());
        cv.setAdapter(adapter);

        tv = new YLayout(cv);
        tv.setFlex(1f);
        yLayout.appendChild(tv);

        // reload the documents on the trigger or when the app reports updated messages
        n2.p_2<RxParcel> updatedMessages = new n2.p_2<>(Registry.getInstance().resolve(AppService.class).subject,
                DocumentsView::isMessagesUpdated, 0);
        m2.c<RxParcel> refreshObserver = new m2.c<>(this::populateItems, DocumentsView::logLoadError,
                DocumentsView::doNothing);
        f2.b_2.h(trigger, new n2.k_2<>(updatedMessages, DocumentsView::defaultResultCode, 1))
                .r(Registry.getInstance().resolve(UserService.class).getSubject(), this::buildRefreshParcel)
                .i(t2.e_2.b)
                .c(DocumentsView::queryMessages)
                .i(e2.c.a())
                .l(refreshObserver);
        disposables.add(refreshObserver);

        // Gallery images that arrive are saved via saveDocumentMessage; errors from that step go
        // to showLoadError as an alert.
        chatDelegate.waitForPhotoPermission();
        f2.b_2 galleryImages = chatDelegate.waitForGalleryImage();
        n2.m_2<RxParcel> savedImages = new n2.m_2<>(galleryImages, this::saveDocumentMessage, k2.b_2.d);
        m2.c disposable3 = new n2.m_2<>(savedImages, k2.b_2.d, this::showLoadError).j();
        disposables.add(disposable3);

        // Each action string chosen in this view goes to onChatActionClicked; the view itself is
        // shown inside a flyout by onItemClick.
        GetFileActionsView getFileActions = new GetFileActionsView(context);
        f2.b_2 subject = getFileActions.getSubject();
        m2.c<String> disposable = new m2.c<>(this::onChatActionClicked, k2.b_2.e, k2.b_2.c);
        subject.l(disposable);
        disposables.add(disposable);

        cv.setOnItemClickListener((parent, view, position, id) ->
                onItemClick(context, getFileActions, parent, view, position, id));

        // Requests the first load as soon as the view is built.
        trigger.k(0);
    }

    private static void styleFullScreenColumn(YLayout v) {
        v.setAlignSelf(YogaAlign.CENTER);
        v.setWidthPercent(100);
        v.setHeightPercent(100);
        v.setFlexDirection(YogaFlexDirection.COLUMN);
        v.setAlignItems(YogaAlign.STRETCH);
        v.setMaxWidth(LayoutUtils.dp(500));
    }

    private static boolean isMessagesUpdated(RxParcel message) {
        return message.message.equals("updated_messages");
    }

    public boolean isOtherUserChildOfClicked(User user, UserToChild child) {
        // True for a relation of the clicked child that belongs to someone other than the given
        // user, i.e. the other parent.
        return child.userId != user.id && child.childId == clickedFamilyMember;
    }

    /**
     * Meta "user" and "path" come from the picked image. The recipient comes from the last member
     * click: a partner gets its own id as partner, while a child routes the file to the other
     * parent and records the child id; with no such parent the method returns and saves nothing.
     */
    void saveDocumentMessage(RxParcel message) {
        User user = message.gettMeta("user");
        String filePath = message.gettMeta("path");
        long partnerId = clickedFamilyMember != null ? clickedFamilyMember : -1;
        Long childId = null;

        // a document for a child goes to the other parent of that child
        if (clickedPath != null && clickedPath.isChild) {
            UserToChild relation = ListHelper.find(user.relations, r -> isOtherUserChildOfClicked(user, r));
            if (relation == null) return;
            partnerId = relation.userId;
            childId = clickedFamilyMember;
        }

        AbstractDao<Message, Long> messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();

        Message newMessage = new Message();
        // The text stays empty because the file name is what marks this message as a document in
        // queryMessages.
        newMessage.text = "";
        newMessage.author = user.id;
        newMessage.partner = partnerId;
        newMessage.child = childId;
        newMessage.fileName = filePath;

        messageDao.save(newMessage);
        Log.d(TAG, "created event: " + newMessage.fileName);
        // Synced right after the local save, then the list is rebuilt so the new document shows
        // up.
        Registry.getInstance().resolve(BackendService.class).syncMessages();
        trigger.k(33);
    }

    void showLoadError(Throwable message) {
        navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), message.getLocalizedMessage()));
    }

    void onChatActionClicked(String action) {
        Log.d(TAG, "clicked action " + action);
        chatDelegate.pickContent(action, navigator);
    }

    /**
     * Predicate for the relations of the clicked child.
     */
    boolean isClickedMemberChildRelation(UserToChild relation) { return relation.childId == clickedFamilyMember; }

    /**
     * Predicate for the relations owned by the clicked partner.
     */
    boolean isClickedMemberPartnerRelation(UserToChild relation) { return relation.userId == clickedFamilyMember; }

    /**
     * Finds the user's own relation to the same child as a partner relation.
     */
    private static boolean matchesRelationByUserAndChild(User user, UserToChild partnerRelation, UserToChild candidate) { return candidate.userId == user.id && candidate.childId == partnerRelation.childId; }

    /**
     * Nothing happens offline apart from an alert. Only info rows and member rows react: an info
     * row opens FamilyView, and a member row updates the click state used later by
     * saveDocumentMessage.
     */
    void onItemClick(final Context context, GetFileActionsView getFileActions, AdapterView<?> parent, View view, int position, long id) {
        final boolean isNetworkAvailable = UtilsOS.isNetworkAvailable(context);

        if (!isNetworkAvailable) {
            LogUtils.showAlert("no_internet_error", null, navigator);
            return;
        }

        User user = myUser;

        if (adapter.getListPath(position) instanceof InfoCollectionPath) {
            FamilyView contentView = new FamilyView(context);
            navigator.replaceContentView(contentView);
            applyToChildren();
        }
        if (adapter.getListPath(position) instanceof FamilyMemberPath) {
            FamilyMemberPath listPath = (FamilyMemberPath) adapter.getListPath(position);
            clickedFamilyMember = listPath.id;
            clickedPath = listPath;

            // The -1 member id is always allowed, with no relation lookup.
            if (clickedFamilyMember == -1) {
                isChatEnabled = true;
            } else if (!listPath.isChild) {
                // partner: both sides of every shared child must allow documents
                boolean isEnabled = true;

                // Each child the partner relates to counts only if the user also relates to it;
                // the user's and partner's settings must both grant DOCUMENTS. Example: shared
                // children A and B, B lacking the flag in either setting, gives false. With no
                // matching relations the result stays true.
                for (UserToChild partnerRelation : ListHelper.filter(user.relations, this::isClickedMemberPartnerRelation)) {
                    Log.d(TAG, "partner relation: " + partnerRelation.childId + partnerRelation.userId + partnerRelation.settings);

                    UserToChild ownRelation = ListHelper.find(user.relations, r -> matchesRelationByUserAndChild(user, partnerRelation, r));

                    if (ownRelation != null) {
                        int user_settings = ownRelation.settings;
                        Log.d(TAG, "user settings:  " + user_settings);

                        isEnabled = isEnabled && PartnerPermission.hasPermission(PartnerPermission.DOCUMENTS, partnerRelation.settings) &&
                                PartnerPermission.hasPermission(PartnerPermission.DOCUMENTS, user_settings);
                    }
                }

                isChatEnabled = isEnabled;
            } else {
                boolean isEnabled = true;

                // Every relation of the clicked child must grant DOCUMENTS. The field is set only
                // inside the loop, so if no relation matches it keeps the value from the earlier
                // click.
                for (UserToChild childRelation : ListHelper.filter(user.relations, this::isClickedMemberChildRelation)) {
                    Log.d(TAG, "partner relation: " + childRelation.childId + childRelation.userId + childRelation.settings);
                    isEnabled = isEnabled && PartnerPermission.hasPermission(PartnerPermission.DOCUMENTS, childRelation.settings);
                    isChatEnabled = isEnabled;
                }
            }

            if (isChatEnabled) {
                FlyOut flyOut = new FlyOut(FlyOutType.form, "", getFileActions);
                navigator.showFlyOut(flyOut);
            } else {
                LogUtils.showAlert("chat_not_enabled", null, navigator);
            }
        }

        // Runs after every online click, including rows that are neither info nor member rows.
        hideKeyboard();
    }

    @SuppressWarnings("UnusedParameters")
    private static Integer defaultResultCode(RxParcel p) { return 55; }

    /**
     * Also caches the user for onItemClick and gives its id to chatDelegate, so these side effects
     * happen on every refresh before queryMessages runs.
     */
    RxParcel buildRefreshParcel(Integer resultCode, User user) {
        myUser = user;
        chatDelegate.userId = user.id;

        return new RxParcel("refresh", RxParcel.Type.WAIT)
                .setMeta("user", user)
                .setMeta("children", user.connectedChildren())
                .setMeta("partners", user.partners);
    }

    /**
     * Static and stateless: it loads all matching rows from the default session each time and adds
     * them to the same parcel under "messages".
     */
    private static f2.c queryMessages(RxParcel message) {
        AbstractDao<Message, Long> messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();

        QueryBuilder query = messageDao.queryBuilder();

        // Keeps undeleted messages whose FileName differs from the empty string (a NULL file name
        // fails this SQL test too) and drops those whose text is the "deleted_by_partner" marker.
        query.where(MessageDao.Properties.Deleted.eq(false),
                new WhereCondition.PropertyCondition(MessageDao.Properties.FileName, "<>?", ""),
                new WhereCondition.PropertyCondition(MessageDao.Properties.Text, "<>?", "deleted_by_partner"));

        // Date order with ServerId as tie-breaker fixes the order documents take inside each
        // section.
        query.orderAsc(MessageDao.Properties.Date);
        query.orderAsc(MessageDao.Properties.ServerId);

        message.setMeta("messages", query.list());
        return f2.b_2.g(message);
    }

    /**
     * equals on the boxed child id, so child sections match by value.
     */
    static boolean matchesMessageChild(Message m, ChildSection s) { return s.child.equals(m.child); }

    /**
     * Compares partner ids; used only for messages without a child.
     */
    static boolean matchesMessagePartner(Message m, ChildSection s) { return s.partner == m.partner; }

    @SuppressWarnings("unchecked")
    void populateItems(RxParcel message) {
        User user = message.gettMeta("user");
        ArrayList<Child> children = message.gettMeta("children");
        ArrayList<Partner> partners = message.gettMeta("partners");
        List<Message> documents = message.gettMeta("messages");

        ArrayList<ListPath> items = new ArrayList<>();
        ArrayList<ChildSection> sections = new ArrayList<>();

        // Uses the user's live child list, not the "children" meta, to decide whether the
        // "no_partner" info row leads the list.
        if (user.connectedChildren().size() == 0) {
            InfoCollectionPath i = new InfoCollectionPath();
            i.text = CommonUtils.i18n("no_partner");
            items.add(i);
        }

        for (Child child : children) {
            FamilyMemberPath e = new FamilyMemberPath();
            e.memberName = child.name;
            e.id = child.id;
            // Child sections use -1 as their partner id; partner sections below use -1 as their
            // child id.
            sections.add(new ChildSection(child.id, (long) -1, e, new ArrayList<Message>()));
        }

        for (Partner partner : partners) {
            if (user.isPartnerDeleted(partner)) continue;
            FamilyMemberPath e = new FamilyMemberPath();
            e.memberName = partner.getFullName();
            e.id = partner.id;
            e.isChild = false;
            sections.add(new ChildSection((long) -1, partner.id, e, new ArrayList<Message>()));
        }

        for (Message d : documents) {
            ChildSection section;

            // A message with a child id goes only to that child's section and is dropped when no
            // section matches; otherwise it is matched by partner id.
            if (d.child != null && d.child != -1) {
                section = ListHelper.find(sections, s -> matchesMessageChild(d, s));

                if (section != null) {
                    section.documents.add(d);
                }
            } else {
                section = ListHelper.find(sections, s -> matchesMessagePartner(d, s));

                if (section != null) {
                    section.documents.add(d);
                } else if (!sections.isEmpty()) {
                    // Partner messages with no matching section go to the last section, if any.
                    sections.get(sections.size() - 1).documents.add(d);
                }
            }
        }

        // each section is followed by rows of up to three documents
        for (ChildSection section : sections) {
            items.add(section.view);

            // Row count is ceil(size / 3). Example: 7 documents give 3 rows holding indices 0-2,
            // 3-5 and 6; in the last row index 7 throws, the catch ends that row, and the sizes
            // are 3, 3, 1. An empty section adds only its header.
            double itemCount = ((double) section.documents.size()) / 3.0;

            for (int i = 1; i <= (int) Math.ceil(itemCount); i++) {
                ArrayList<Message> rowItems = new ArrayList<>();

                for (int x = 0; x < 3; x++) {
                    try {
                        Message column = section.documents.get(((i - 1) * 3) + x);

                        if (column != null) rowItems.add(column);
                    } catch (Exception e) {
                        break;
                    }
                }

                items.add(new DocumentPath(rowItems, navigator));
            }
        }

        // The adapter takes the new list and then redraws.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private static void logLoadError(Throwable e) {
        Log.e(TAG, "something went wrong; could not display documents" + e.getLocalizedMessage());
    }

    private static void doNothing() { }

    /**
     * Insets the info text of the header flyout built in onAttachToNavigator.
     */
    private static void styleHeaderLayout(YLayout headerLayout) {
        headerLayout.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
        headerLayout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
        headerLayout.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
        headerLayout.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
    }

    public void onInfoButtonClick(FlyOut flyOut, YButton yButton) {
        navigator.showFlyOut(flyOut);
    }

    @Override
    public void onAttachToNavigator(Navigator navigator) {
        super.onAttachToNavigator(navigator);

        navigator.titleBar.setTitle(CommonUtils.i18n("documents_title"));
        navigator.titleBar.setRightButtonVisible(true);

        YLayout yLayout = new YLayout(getContext());
        yLayout.configure(DocumentsView::styleHeaderLayout);
        yLayout.applyStyles("flyout.header");

        YTextView infoText = new YTextView(getContext());
        infoText.setText(CommonUtils.i18n("document_info_text"));
        infoText.applyStyles("label");
        yLayout.appendChild(infoText);

        final FlyOut flyOut = new FlyOut(FlyOutType.message, "", yLayout);

        f2.b_2 subject = navigator.titleBar.rightButton.onClick();
        m2.c<YButton> disposable = new m2.c<>(button -> onInfoButtonClick(flyOut, button), k2.b_2.e, k2.b_2.c);
        subject.l(disposable);
        disposables.add(disposable);

        this.navigator.setBottomBarEnabled(true);

        chatDelegate.setNavigator(navigator);
    }

    /**
     * One group in the list: a header row and its documents. The child id is -1 for partner groups
     * and the partner id is -1 for child groups.
     */
    public static class ChildSection {
        public Long partner;
        public FamilyMemberPath view;
        public ArrayList<Message> documents;
        public Long child;

        public ChildSection(Long child, Long partner, FamilyMemberPath view, ArrayList<Message> documents) {
            this.child = child;
            this.partner = partner;
            this.view = view;
            this.documents = documents;
        }
    }
}
