/*
 * Lets the user choose which permissions named DOCUMENTS, CALENDAR and CHATS a partner, chosen by
 * the "partner_id" intent extra, holds over their shared children, and sends that choice to the
 * backend. onCreate builds the form from an asset definition and subscribes to the last user.
 * showUserSettings then fills the three fields from the settings the user's relations to those
 * children have in common, and records the starting values. Field changes enable saving only while
 * a value differs from those starting values. A click runs a reactive chain that sends one
 * BackendService.updateChild call per active partner-child relation and mirrors successful results
 * into the stored user; the screen closes once pendingRequests counts down to zero.
 */
package de.elbetec.gg.settings;

import logging.LogUtils;

import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.PartnerPermission;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ListHelper;

import reactive.ClickObservable;
import reactive.ObservableSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import operators.CallbackOperator;
import operators.EmptyResult;
import operators.MapOperator;
import operators.ObserveOnOperator;

import schedulers.ComputationScheduler;

import mainthread.AndroidSchedulers;

import internal.ClickEvents;

import observers.ClickSubscriber;

public class EditChatSettingsController extends RootController {

    private static final String TAG = "escs:";

    /**
     * Partner whose permissions are edited, read from the intent extras; it stays null when the
     * activity starts without extras.
     */
    private Long partner_id;
    /**
     * showUserSettings replaces this with the user's partner whose id equals partner_id, or with
     * null when none matches; isActivePartnerRelation compares relation user ids against its id.
     */
    public Partner partner = new Partner();

    private Form frm;
    private User lastUser;
    private YLayout spacer;
    private GreenButton edit_btn;
    /**
     * Permission states loaded into the form by showUserSettings; updateEditButtonStyle compares
     * the current field values with them to decide whether saving is allowed. They start false and
     * are only ever set to true.
     */
    private boolean originalStoreDocuments = false;
    private boolean originalEventChat = false;
    private boolean originalGeneralChat = false;
    /**
     * Number of update responses still expected. sendChildUpdates sets it on the computation
     * scheduler and onRequestsFinished decrements it on the main thread, so it is atomic.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so frm already exists; the JSON written under "frm"
        // by onSaveInstanceState is parsed back into a map that replaces the form values.
        super.onRestoreInstanceState(savedInstanceState);

        JSON values = JSON.parse(savedInstanceState.getString("frm"));
        frm.setValues((Map) values.rawValue());

        isRestored = true;
        frm.layoutRenderer.applyFields(false, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are stored only when the form holds some and they serialise to a non-null JSON
        // value, so an empty form leaves no "frm" entry in the bundle.
        if (frm != null && !frm.getValues().isEmpty()) {
            JSON json = new JSON(frm.getValues());
            if (json.type != JSON.Type.NULL) {
                outState.putString("frm", json.toString());
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if ( bundle != null ) {
            // Bundle.getLong returns 0 when the extras lack the key, so partner_id is then 0
            // rather than null.
            partner_id = bundle.getLong("partner_id");
        }

        ScrollViewWithPanel svp = new ScrollViewWithPanel(this);
        navigator.content.appendChild(svp);

        navigator.titleBar.setTitle(CommonUtils.i18n("chat_preferences"));

        YTextView welcome = new YTextView(this);
        welcome.applyStyles("label.header_gray");
        welcome.configure(EditChatSettingsController::applyHeaderMargins);
        svp.panel.appendChild(welcome);

        YTextView info = new YTextView(this);
        info.applyStyles("label");
        info.configure(EditChatSettingsController::applyFooterMargins);
        svp.panel.appendChild(info);

        // The form layout comes from an asset; its field names store_documents, event_chat and
        // general_chat are the keys this class reads and writes.
        String formDefinition = Filesystem.getAssetContent(this, "forms/edit_chat_settings.xml");
        frm = new Form(formDefinition);
        frm.layoutRenderer = new GGFormRenderer();
        frm.layoutRenderer.setRootView(svp);

        // Label texts and field values appear only when the user service delivers the last user;
        // they are delivered on the main thread because showUserSettings touches views.
        ClickObservable lastUser = Registry.getInstance().resolve(UserService.class).getLastUser()
                .observeOn(AndroidSchedulers.mainThread());
        ClickSubscriber userSubscriber = new ClickSubscriber<>(
                (User user) -> showUserSettings(welcome, info, user),
                EditChatSettingsController::logUserError,
                EditChatSettingsController::noOp
        );
        lastUser.subscribe(userSubscriber);
        disposables.add(userSubscriber);

        for ( YLayout row : frm.render(this) ) {
            svp.panel.appendChild(row);
        }

        spacer = new YLayout(this);
        svp.panel.appendChild(spacer);
        // The spacer keeps at least 45dp of height and grows into free space, pushing the button
        // group below it downward.
        spacer.configure(EditChatSettingsController::styleSpacer);

        YLayout buttonGroup = new ButtonGroup();
        svp.panel.appendChild(buttonGroup);

        edit_btn = new GreenButton(this,"button.gray");
        edit_btn.setCaption(CommonUtils.i18n("save"));
        // Saving starts gray and disabled; only updateEditButtonStyle enables it, once a field
        // differs from its loaded value.
        edit_btn.setDisabled();
        buttonGroup.appendChild(edit_btn);

        ObserveOnOperator formChanged = frm.changedFieldsObservable
                .observeOn(AndroidSchedulers.mainThread());
        disposables.add(
                new CallbackOperator<>(formChanged, (Field field) -> onFieldChanged(field), ClickEvents.EMPTY_ACTION)
                .subscribe()
        );

        // A click yields one start parcel carrying the button and form, and the last user is
        // attached to it. On the computation scheduler it then fans out into one parcel per active
        // partner-child relation, and each of those triggers its own backend update. Every parcel
        // that comes out of the chain reaches onRequestsFinished.
        ClickObservable updatedChildSettings = edit_btn.onClickWithBusyCheck()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((YButton btn) -> startSaveFlow(btn))
                .combineWith(Registry.getInstance().resolve(UserService.class).getLastUser(), (RxParcel r, User user) -> attachUser(r, user)) // add user to the RxParcel instance to update him later.
                .observeOn(ComputationScheduler.INSTANCE)
                .flatMap((RxParcel r) -> sendChildUpdates(r)) //update child settings for partner
                .flatMap((RxParcel r) -> runUpdateSettings(r)); //store new settings in the App. after response from server

        // ignoreError drops errors in the chain; failed responses are reported inside
        // handleUpdateResponse instead.
        ClickSubscriber requestSubscriber = new ClickSubscriber<>(
                (RxParcel r) -> onRequestsFinished(r),
                EditChatSettingsController::ignoreError,
                EditChatSettingsController::noOpAction
        );
        updatedChildSettings.subscribe(requestSubscriber);
        disposables.add(requestSubscriber);
    }

    public void showUserSettings(YTextView nameView, YTextView infoView, User user) {
        this.lastUser = user;
        partner = ListHelper.find(user.partners, p -> isSelectedPartner(p));

        // The labels keep their empty text when no partner matches, but the fields are still
        // filled below.
        if (partner != null) {
            nameView.setText(CommonUtils.i18n("settings_chat") + " für " + partner.getFullName());
            infoView.setText(CommonUtils.i18n("settings_chat_info", new String[]{partner.getFullName()}));
        }
        // first, we find all children linked with the current partner
        List<UserToChild> childRelations = ListHelper.filter(user.relations, r -> isPartnerChild(r));
        ArrayList<UserToChild> children = new ArrayList<>();
        // For each partner relation, collectMatchingChild keeps the user's own relation to the
        // same child, skipping it when the partner's relation is deleted; the settings of those
        // user relations are ANDed below.
        ListHelper.each(childRelations, r -> collectMatchingChild(user, children, r));

        // only permissions shared by all linked children define the form values
        int settings = 7;
        // Starting from 7, which has the three low bits set, each child clears the bits it lacks:
        // settings 5 and 3 give 7&5=5, then 5&3=1. With no matching child the value stays 7.
        for ( UserToChild child : children) {
            settings &= child.settings;
        }

        // Fields are only ever set to "true" here and never cleared, so a permission missing from
        // settings keeps the form's default value.
        if (PartnerPermission.hasPermission(PartnerPermission.DOCUMENTS, settings)) {
            frm.setValue("store_documents","true");
            originalStoreDocuments = true;
        }
        if (PartnerPermission.hasPermission(PartnerPermission.CALENDAR, settings)) {
            frm.setValue("event_chat","true");
            originalEventChat = true;
        }
        if (PartnerPermission.hasPermission(PartnerPermission.CHATS, settings)) {
            frm.setValue("general_chat","true");
            originalGeneralChat = true;
        }
        // Re-apply the layout and push the new values into the rendered fields.
        navigator.content.applyToChildren();
        frm.layoutRenderer.applyFields(false, true);
    }

    private void onFieldChanged(Field f) {
        updateEditButtonStyle();
    }

    /**
     * Wraps the clicked button and the form in a WAIT parcel, so later steps and
     * onRequestsFinished can reach them.
     */
    private ObservableSource startSaveFlow(YButton btn) {
        return ClickObservable.just(new RxParcel("start", RxParcel.Type.WAIT)
                .setMeta("btn", btn)
                .setMeta("frm", frm));
    }

    private static RxParcel attachUser(RxParcel r, User user) {
        r.setMeta("user", user);
        return r;
    }

    /**
     * Selects the partner's non-deleted relations; each one yields one backend update.
     */
    private boolean isActivePartnerRelation(UserToChild r) {
        return r.userId == partner.id && !r.deleted;
    }

    private ObservableSource sendChildUpdates(RxParcel r) {
        ArrayList<RxParcel> parcels = new ArrayList<>();
        User user = r.gettMeta("user");
        GreenButton btn = r.gettMeta("btn");

        List<UserToChild> relations = ListHelper.filter(user.relations, this::isActivePartnerRelation);
        // Set before the parcels are emitted, to the number of results onRequestsFinished must see
        // before closing; with two relations, the screen finishes on the second result.
        pendingRequests.set(relations.size());
        for ( UserToChild childRelation : relations ) {
            parcels.add(
                    new RxParcel("update", RxParcel.Type.WAIT)
                            .setMeta("btn", btn)
                            .setMeta("frm", frm)
                            .setMeta("user", user)
                            .setMeta("child", childRelation.childId)
            );
        }
        return ClickObservable.fromIterable(parcels);
    }

    private ObservableSource runUpdateSettings(RxParcel r) {
        return updateSettings(r);
    }

    private boolean isSelectedPartner(Partner p) {
        return p.id.equals(partner_id);
    }

    /**
     * Runs once per finished update. Each call sends a log record built by
     * LogUtils.appendTimestamp with the pattern and the ";edcs;" marker, followed by partner_id
     * and a semicolon. Only the call that brings pendingRequests to zero releases the button's
     * busy state and closes the activity.
     */
    private void onRequestsFinished(RxParcel r) {
        StringBuilder logLine = new StringBuilder();
        LogUtils.appendTimestamp("yyyyMMddHHmmss", logLine, ";edcs;");
        String message = logLine.append(partner_id).append(";").toString();
        Registry.getInstance().resolve(LogService.class).send(new RxParcel(message));
        Log.d(TAG, "finished with requests");
        if (pendingRequests.decrementAndGet() > 0) {
            return;
        }
        ((GreenButton) r.gettMeta("btn")).setBusy(false);
        finish();
    }

    private boolean isPartnerChild(UserToChild child) {
        return partner_id.equals(child.userId);
    }

    /**
     * collectedRelation is the partner's relation and r is the candidate. The candidate must
     * belong to the user and share the child id, and the partner's relation must not be deleted.
     */
    private static boolean isSameChildRelation( User user, UserToChild collectedRelation, UserToChild r ){
        return user.id.equals(r.userId)
                && r.childId == collectedRelation.childId
                && !collectedRelation.deleted;
    }

    public static void collectMatchingChild(User user, ArrayList<UserToChild> collectedChildren, UserToChild r) {
        // Adds at most one relation per call: the one ListHelper.find returns, if any.
        UserToChild collectedRelation = ListHelper.find(user.relations, r2 -> isSameChildRelation(user, r, r2));
        if (collectedRelation != null) {
            collectedChildren.add(collectedRelation);
        }
    }

    /**
     * 30dp above, 15dp below and 17dp on both sides of the header label.
     */
    private static void applyHeaderMargins(YLayout label) {
        label.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
        label.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
        label.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
    }

    /**
     * The same 15dp bottom and 17dp side margins as the header, without a top margin.
     */
    private static void applyFooterMargins(YLayout label) {
        label.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
        label.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
    }

    private static void styleSpacer(YLayout view) {
        view.setMinHeight(LayoutUtils.dp(45));
        view.setFlexGrow(1);
        view.setFlexShrink(1);
    }

    private static boolean isChildWithId(Long childId, Child c) {
        return c.id == childId;
    }

    /**
     * Matches the relation of user u to the given child; both ids are compared with equals.
     */
    public static boolean matchesChildOfUser(Long childId, User u, UserToChild b) {
        return childId.equals(b.childId) && u.id.equals(b.userId);
    }

    /**
     * Writes the confirmed settings into the user's own relation for the child. The user is saved
     * through UserService even when no relation matches, and the incoming parcel passes through
     * unchanged.
     */
    private static RxParcel storeChildSettings(Long childId, int newSettings, RxParcel r, User user) {
        UserToChild changedChild = ListHelper.find(user.relations, r2 -> matchesChildOfUser(childId, user, r2));
        if (changedChild != null) {
            changedChild.settings = newSettings;
        }
        Registry.getInstance().resolve(UserService.class).save(user);
        return r;
    }

    /**
     * Turns one backend response into the parcel for onRequestsFinished or an empty result. A
     * parcel of type ERROR, or any status other than "success", releases the save button and shows
     * an alert instead of reaching onRequestsFinished.
     */
    private ObservableSource handleUpdateResponse(Long childId, int newSettings, RxParcel r) {
        if (r.type == RxParcel.Type.ERROR) {
            edit_btn.setBusy(false);
            navigator.showPopUp(new PopUp(PopUp.Type.alert, CommonUtils.i18n("error"), r.message));
            return EmptyResult.INSTANCE;
        }

        JSON res = r.gettMeta("json");
        if (res.getChild("status").stringValue() == null ||
                !res.getChild("status").stringValue().equals("success")) {
            Log.e(TAG, "error in parcel");
            edit_btn.setBusy(false);
            navigator.showPopUp(new PopUp(PopUp.Type.alert, CommonUtils.i18n("error"), "server response is wrong"));
            return EmptyResult.INSTANCE;
        } else {
            // Local data is updated only when the response carries a child id and a children_users
            // array; otherwise the parcel passes on without touching the stored user.
            if (res.getChild("child").getChild("id").longValue() != null) {
                if (res.getChild("child").getChild("children_users").arrayValue() != null) {
                    //update local user:
                    ClickObservable lastUserObs = Registry.getInstance().resolve(UserService.class).getLastUser();
                    // Reads the last user again and stores newSettings into it; storeChildSettings
                    // returns the same parcel, which continues the chain.
                    return new MapOperator<>(lastUserObs, (User user) -> storeChildSettings(childId, newSettings, r, user), 1);
                } else {
                    return ClickObservable.just(r);
                }
            } else {
                return ClickObservable.just(r);
            }
        }
    }

    private void updateEditButtonStyle() {
        // Boolean.parseBoolean treats a missing value as false. For example, documents loaded as
        // true with the field now "false" counts as a change and turns the button green.
        boolean hasSettingsChange = this.originalStoreDocuments != Boolean.parseBoolean(frm.getValue("store_documents")) ||
                this.originalEventChat != Boolean.parseBoolean(frm.getValue("event_chat")) ||
                this.originalGeneralChat != Boolean.parseBoolean(frm.getValue("general_chat"));

        if (!hasSettingsChange) {
            edit_btn.applyStyles("button.gray");
            edit_btn.setDisabled();
        } else {
            edit_btn.applyStyles("button.green");
            edit_btn.setEnabled();
        }
    }

    /**
     * Builds the request for one child. The three fields map to CHATS, CALENDAR and DOCUMENTS,
     * PartnerPermission.toValue combines them into one int, and the child's name from
     * user.children is sent along. The body {"child": {"name": ..., "settings": ...}} is stored as
     * the "request" meta next to "child_id".
     */
    private ClickObservable updateSettings(RxParcel r) {
        User user = ((User) r.gettMeta("user"));
        Long childId = ((Long)r.gettMeta("child"));
        r.setMeta("child_id", childId);

        ArrayList<PartnerPermission> partnerSettings = new ArrayList<>();
        if (frm.getValue("general_chat").equals("true")) {
            partnerSettings.add(PartnerPermission.CHATS);
        }
        if (frm.getValue("event_chat").equals("true")) {
            partnerSettings.add(PartnerPermission.CALENDAR);
        }
        if (frm.getValue("store_documents").equals("true")) {
            partnerSettings.add(PartnerPermission.DOCUMENTS);
        }

        int newSettings = PartnerPermission.toValue(partnerSettings);
        Child childTemp = ListHelper.find(user.children, c -> isChildWithId(childId, c));
        String childName = childTemp.name;

        JSON data = JSONBuilder.object()
                .v("name", childName)
                .v("settings", newSettings)
                .build();
        JSONBuilder json = JSONBuilder.object()
                .v("child", data);
        r.setMeta("request", json.build());

        // The response is handled on the main thread because handleUpdateResponse may change the
        // button and show a pop-up; newSettings is passed along for the local update.
        return Registry.getInstance().resolve(BackendService.class).updateChild(r)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((RxParcel innerR) -> handleUpdateResponse(childId, newSettings, innerR));
    }

    /**
     * Only logs the error, so the form stays unfilled when the user cannot be loaded.
     */
    private static void logUserError(Throwable x) {
        Log.e(TAG, "error in getUser: " + x.getLocalizedMessage());
    }

    private static void ignoreError(Throwable x) {
    }

    private static void noOp() {
    }

    private static void noOpAction() {
    }
}
