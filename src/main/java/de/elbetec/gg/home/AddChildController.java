/*
 * Shows a form to create a new child or edit an existing one; a positive "childId" intent extra
 * selects edit mode, which adds a delete icon bar, changes title and button caption and prefills
 * the form from the last user. The form comes from the "forms/child.xml" asset, and every field
 * change restyles the save button by comparing the name with the name first loaded. A save click
 * goes through validateAndStart, attachUserToParcel, startSaveOrCreate, then createChild or
 * updateChild with their response handlers, and ends in finishAfterSave. A delete click goes
 * through confirmDelete, startUpdate, attachUserToParcel, startDelete, deleteChild and
 * handleDeleteResponse, and ends in finishActivity. The fields frm, btn, originalNameValue and
 * isRestored are shared by onCreate, state restore, fillChildForm and the button styling.
 */
package de.elbetec.gg.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;
import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.buttonBars.TopButtonBar;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.InfoHeader;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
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
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import f2.b_2;
import f2.c;

import java.util.Date;
import java.util.Map;

import logging.LogUtils;

import n2.k_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;

import t2.e_2;

public class AddChildController extends RootController {
	private final String TAG = "frm: family:";

	/**
	 * Built only in edit mode, so it stays null when a new child is being created.
	 */
	private TopButtonBar t_bar;


	private Form frm;
	private GreenButton btn;
	/**
	 * Name loaded from the stored child in fillChildForm; it stays null in create mode or when the
	 * form was restored, so any non-empty name then counts as changed.
	 */
	private String originalNameValue = null;
	/**
	 * Set once saved form values are put back, so fillChildForm keeps the user's edits instead of
	 * the stored name.
	 */
	private boolean isRestored = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		navigator.titleBar.setTitle(CommonUtils.i18n("add_child_title"));

		Intent callingIntent = getIntent();
		// Missing extra yields -1; only values above zero select edit mode, so 0 is also treated
		// as create.
		long childId = callingIntent.getLongExtra("childId", -1);

		if (childId > 0) {
			t_bar = new TopButtonBar(this);
			t_bar.setIcon(4, "icon_delete", "");
			t_bar.view.setElevation(LayoutUtils.dp(2));
			navigator.content.appendChild(t_bar);
			// On success the screen is closed; errors are only logged, and the save button is not
			// reset here.
			m2.c deleteObserver = new m2.c(
					parcel -> finishActivity((RxParcel) parcel),
					error -> logDeleteError((Throwable) error),
					() -> noopAction());
			// Steps run in this order: confirmation popup, building the "update" parcel, attaching
			// the last user, then the delete request.
			t_bar.iconLblplus.onClick()
					.c(button -> confirmDelete((YButton) button))
					.i(e_2.b)
					.c(type -> startUpdate((PopUp.ClickType) type))
					.r(Registry.getInstance().resolve(UserService.class).getLastUser(),
							(parcel, user) -> attachUserToParcel((RxParcel) parcel, (User) user))
					.c(parcel -> startDelete(childId, (RxParcel) parcel))
					.i(e2.c.a())
					.l(deleteObserver);
			// Kept in the inherited disposables collection like every other observer below.
			disposables.add(deleteObserver);
		}

		ScrollViewWithPanel panel = new ScrollViewWithPanel(this);
		navigator.content.appendChild(panel);

		String warningIcon = (childId > 0) ? "" : null;
		InfoHeader header = new InfoHeader(this, CommonUtils.i18n("child_data"), null, warningIcon);
		panel.panel.appendChild(header);

		YLayout popUpContent = new YLayout(this);
		popUpContent.configure(layout -> styleHeaderLayout((YLayout) layout));
		popUpContent.applyStyles("flyout.header");

		YTextView popUpText = new YTextView(this);
		popUpText.setText(CommonUtils.i18n("child_change_text"));
		popUpText.applyStyles("label");
		popUpContent.appendChild(popUpText);

		FlyOut popUp = new FlyOut(FlyOutType.message, "", popUpContent);

		// Tapping the header's icon button shows the flyout built just above.
		b_2 headerClicks = header.iconButton.onClick();
		m2.c flyOutObserver = new m2.c(
				button -> showFlyOut(popUp, (YButton) button),
				k2.b_2.e,
				k2.b_2.c);
		headerClicks.l(flyOutObserver);
		disposables.add(flyOutObserver);


		// The renderer needs its root view set before renderForm is called.
		String formXML = Filesystem.getAssetContent(this, "forms/child.xml");
		frm = new Form(formXML);
		frm.layoutRenderer = new GGFormRenderer();

		frm.layoutRenderer.setRootView(panel.panel);
		panel.panel.appendChild(frm.layoutRenderer.renderForm(frm, this));

		// Grows and shrinks with the free space in the panel but keeps at least 45dp between the
		// form and the button group.
		YLayout spacer = new YLayout();
		spacer.setMinHeight(LayoutUtils.dp(45));
		spacer.setFlexGrow(1);
		spacer.setFlexShrink(1);
		spacer.canBeDirty();
		panel.panel.appendChild(spacer);

		ButtonGroup buttonGroup = new ButtonGroup();
		panel.panel.appendChild(buttonGroup);

		// Starts with the same gray style that updateEditButtonStyle uses for an empty or
		// unchanged name.
		btn = new GreenButton(this, "button.gray");
		btn.setCaption(CommonUtils.i18n("add_child"));
		buttonGroup.appendChild(btn);

		// react to every changed form field on the main thread
		disposables.add(new m_2(
				frm.changedFieldsObservable.i(e2.c.a()),
				field -> onFieldChanged((Field) field),
				k2.b_2.d
		).j());


		m2.c saveObserver = new m2.c(
				parcel -> finishAfterSave((RxParcel) parcel),
				error -> noopConsumer((Throwable) error),
				() -> noopAction());
		// Steps run in this order: validation, attaching the last user, then create or update
		// depending on childId, and finally closing the screen.
		btn.onClickWithBusyCheck()
				.c(button -> validateAndStart((YButton) button))
				.i(e_2.b)
				.r(Registry.getInstance().resolve(UserService.class).getLastUser(),
						(parcel, user) -> attachUserToParcel((RxParcel) parcel, (User) user))
				.c(parcel -> startSaveOrCreate((RxParcel) parcel))
				.i(e2.c.a())
				.l(saveObserver);
		disposables.add(saveObserver);

		// Replaces the title and caption set above for create mode.
		if (childId > 0) {
			navigator.titleBar.setTitle(CommonUtils.i18n("edit_child_title"));
			btn.setCaption(CommonUtils.i18n("save"));

			// Prefills the form once the last user is delivered; see fillChildForm.
			b_2 lastUser = Registry.getInstance().resolve(UserService.class).getLastUser()
					.i(e2.c.a());
			m2.c userObserver = new m2.c(
					user -> fillChildForm(childId, header, (User) user),
					k2.b_2.e,
					k2.b_2.c);
			lastUser.l(userObserver);
			disposables.add(userObserver);

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-empty form values are stored, under the key "frm" that onRestoreInstanceState
		// reads back.
		if (frm != null && !frm.getValues().isEmpty()) {
			JSON json = new JSON(frm.getValues());
			if (json.type != JSON.Type.NULL) {
				outState.putString("frm", json.toString());
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Null when nothing was stored, so the restore is skipped.
		String serialized = savedInstanceState.getString("frm");
		if (serialized != null && !serialized.isEmpty()) {
			JSON formValues = JSON.parse(serialized);
			if (formValues.type != JSON.Type.NULL) {
				frm.setValues((Map) formValues.rawValue());
				isRestored = true;
				// Pushes the restored values into the rendered fields.
				frm.layoutRenderer.applyFields(false, true);
			}
		}
	}

	/**
	 * Stores the user under "user" so updateChild can read it later from the parcel.
	 */
	private static RxParcel attachUserToParcel(RxParcel p, User user){
		p.setMeta("user", user);
		return  p;
	}

	/**
	 * Reads childId again from the intent; for child 42 the log line is a 14-digit timestamp
	 * followed by ";uc_i;42;", and for a new child the timestamp is followed by ";cc;new;".
	 */
	public c startSaveOrCreate(RxParcel p){
		Intent callingIntent = getIntent();
		long childId = callingIntent.getLongExtra("childId", -1);
		if(childId > 0){
			LogUtils.log(
					DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";uc_i;"+childId+";",
					Registry.getInstance().resolve(LogService.class)
			);

			return updateChild(p, childId);
		}
		else {

			LogUtils.log(
					DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";cc;new;",
					Registry.getInstance().resolve(LogService.class)
			);
			return createChild(p);
		}
	}

	/**
	 * The "btn" meta was put on the parcel by validateAndStart.
	 */
	public void finishAfterSave(RxParcel p) {
		GreenButton btn = p.gettMeta("btn");
		btn.setBusy(false);
		finish();
	}

	private static boolean isOkClick(PopUp.ClickType c){
		return c == PopUp.ClickType.ok;
	}

	private static void noopConsumer(Throwable e) {
	}

	private static void noopAction() {
	}
	/**
	 * On an error parcel or a non-"success" status, clears the busy state of the save button
	 * field, shows an alert and returns n_2.h. On success it takes the last user from the
	 * UserService obtained through N_2.e and hands back the same response parcel, so
	 * finishActivity runs next.
	 */
	public c handleDeleteResponse(long child_id, RxParcel p) {
		if (p.type == RxParcel.Type.ERROR) {
			Log.e(TAG, "error in server response, display it");
			btn.setBusy(false);
			navigator.showPopUp(new PopUp(PopUp.Type.alert, CommonUtils.i18n("error"), p.message));
			return n_2.h;
		} else {
			JSON json = p.gettMeta("json");
			String status = json.getChild("status").stringValue();
			if ("success".equals(status)) {
				b_2 lastUser = ((UserService) N_2.e(TAG,
						"delete child, user_child relations, and event_child relations from local",
						UserService.class)).getLastUser();
				// map the latest user back to the response parcel
				return new k_2(lastUser, user -> passParcel(p, (User) user), 1);


			}
			else {
				btn.setBusy(false);
				navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), "server response status is wrong: " + status));
				return n_2.h;
			}
		}
	}

	/**
	 * isUserChildRelation matches this user's own link to the child; isOtherUserRelation matches
	 * links of any other user to that child.
	 */
	public static boolean isChildWithId(long id, Child c){
		return c.id == id;
	}

	public static boolean isUserChildRelation(long child_id, User user, UserToChild e){

		return e.childId == child_id && e.userId == user.id;

	}
	public static boolean isOtherUserRelation(long child_id, User user, UserToChild e){

		return e.childId == child_id && e.userId != user.id;
	}
	private static boolean isPartnerOfRelation(UserToChild e, Partner p){

		return p.id == e.userId;
	}
	public static boolean hasChildId(long child_id, Child e){

		return e.id == child_id;
	}


	/**
	 * An invalid form marks the errors and drops the busy state before returning n_2.h. A valid
	 * form yields a "start" parcel that carries the button and the form for the later steps.
	 */
	public c validateAndStart(YButton btn) {
		frm.layoutRenderer.clearErrors();
		frm.validate();
		if (!frm.isValid()) {
			frm.layoutRenderer.markErrors(true);
			btn.setBusy(false);
			return n_2.h;
		}

		return b_2.g(
				new RxParcel("start")
						.setMeta("btn", btn)
						.setMeta("frm", frm)
		);
	}

	/**
	 * Sends a request shaped like {"child":{"name":…,"encrypted_key":…}} stored under "request" on
	 * the parcel.
	 */
	private b_2 createChild(RxParcel p) {
		Form frm = p.gettMeta("frm");
		JSONBuilder childBuilder =
				JSONBuilder
						.object()
						.v("name", frm.getValue("name"))
						.v("encrypted_key", "");
		JSON data = childBuilder.build();
		JSON createRequest = JSONBuilder.object().v("child", data).build();
		p.setMeta("request", createRequest);

		return Registry.getInstance().resolve(BackendService.class)
				.createChild(p)
				.i(e2.c.a())
				.c(parcel -> handleCreateResponse((RxParcel) parcel));
	}

	/**
	 * Puts the id on the parcel under "child_id" for the backend call.
	 */
	private b_2 deleteChild(RxParcel p, long childId) {
		Log.d(TAG, "delete child with id: " + childId);
		p.setMeta("child_id", childId);
		return Registry.getInstance().resolve(BackendService.class)
				.deleteChild(p)
				.i(e2.c.a())
				.c(parcel -> handleDeleteResponse(childId, (RxParcel) parcel));

	}

	/**
	 * Expects the user to have their own relation to this child. Its settings are sent back
	 * unchanged together with the new name, as {"child":{"name":…,"settings":…}}.
	 */
	private b_2 updateChild(RxParcel p, long childId) {
		p.setMeta("child_id", childId);
		User user = p.gettMeta("user");
		Form frm = p.gettMeta("frm");

		UserToChild relation = ListHelper.find(
				user.relations,
				entry -> isUserChildRelation(childId, user, entry)
		);

		JSONBuilder childBuilder = JSONBuilder.object()
				.v("name", frm.getValue("name"))
				.v("settings", relation.settings);

		JSON data = childBuilder.build();
		JSON updateRequest = JSONBuilder.object().v("child", data).build();
		p.setMeta("request", updateRequest);

		return Registry.getInstance()
				.resolve(BackendService.class)
				.updateChild(p)
				.i(e2.c.a())
				.c(parcel -> handleUpdateResponse(user, childId, (RxParcel) parcel));
	}

	/**
	 * Fills in the name only when no saved state was restored. If another user is linked to the
	 * child and is among the partners, the header subtitle names that partner.
	 */
	public void fillChildForm(long childId, InfoHeader header, User user) {
		Child child = ListHelper.find(user.children, entry -> isChildWithId(childId, entry));
		if (child != null) {
			if (!isRestored) {
				frm.setValue("name", child.name);
				originalNameValue = child.name;
			}
		}
		// Looks for another user's link, not the current user's own.
		UserToChild userChildRelation = ListHelper.find(user.relations, entry -> isOtherUserRelation(childId, user, entry));
		if (userChildRelation != null){
			Partner partner = ListHelper.find(user.partners, entry -> isPartnerOfRelation(userChildRelation, entry));
			if (partner != null) {
				header.setSubtitle("Dieses Kind ist verbunden mit " + partner.getFullName() + ".");
			}
		}

		frm.layoutRenderer.applyFields(false, true);
	}


	private static void styleHeaderLayout(YLayout layout) {
		layout.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
		layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
		layout.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
		layout.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
	}


	/**
	 * The popup is shown right away and its clicks feed the rest of the delete chain.
	 */
	public c confirmDelete(YButton b){

			PopUp deletePopUp = new PopUp(PopUp.Type.confirm, "", CommonUtils.i18n("confirm_delete_child"));
			navigator.showPopUp(deletePopUp);
			// only let the OK click of the confirmation through
			return new p_2(deletePopUp.subject, type -> isOkClick((PopUp.ClickType) type), 0);

	}

	/**
	 * For child 42 the log line is a timestamp followed by ";dc_i;42;".
	 */
	public c startDelete(long childId, RxParcel p){
		LogUtils.log(
				DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";dc_i;"+childId+";",
				Registry.getInstance().resolve(LogService.class)
		);

		return deleteChild(p, childId);

	}

	/**
	 * The user argument is ignored; only the parcel continues down the chain.
	 */
	public static RxParcel passParcel(RxParcel p, User u){
		return p;
	}

	public void showFlyOut(FlyOut flyOut, YButton b){
		navigator.showFlyOut(flyOut);

	}
	/**
	 * Builds a "update" parcel with type WAIT carrying the form; the click type is stored under
	 * the "btn" key.
	 */
	public c startUpdate(PopUp.ClickType t){
		return b_2.g(
				new RxParcel("update", RxParcel.Type.WAIT)
						.setMeta("btn", t)
						.setMeta("frm", frm)
		);
	}
	/**
	 * On success, renames the cached child and saves the whole user; if the child is not in
	 * user.children, nothing is saved but the parcel still continues to finishAfterSave.
	 */
	public c handleUpdateResponse(User user, long child_id, RxParcel p) {
		GreenButton btn = p.gettMeta("btn");

		if (p.type == RxParcel.Type.ERROR) {
			btn.setBusy(false);
			navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), p.message));
			return n_2.h;
		} else {
			JSON json = p.gettMeta("json");
			String status = json.getChild("status").stringValue();
			if (status != null && status.equals("success")) {
				String name = json.getChild("child").getChild("name").stringValue();
				Child child = ListHelper.find(user.children, entry -> hasChildId(child_id, entry));

				if (child != null) {
					child.name = name;
					Registry.getInstance().resolve(UserService.class).save(user);
				}

				return b_2.g(p);
			}
			else {
				btn.setBusy(false);
				navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), "server response is wrong"));
				return n_2.h;
			}
		}
	}

	public void finishActivity(RxParcel p) {

		finish();

	}

	public void logDeleteError(Throwable t){
		Log.e(TAG, "tried to delete child, but something went wrong: " + t.getLocalizedMessage());
	}

	/**
	 * For a response {"status":"success","child":{"id":7,"name":"Mia"}}, a Child with id 7 and
	 * name "Mia" is appended through UserService. A missing id or name skips the append but still
	 * passes the parcel on.
	 */
	public c handleCreateResponse(RxParcel p) {

		GreenButton btn = p.gettMeta("btn");

		if (p.type == RxParcel.Type.ERROR) {
			btn.setBusy(false);
			navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), p.message));
			return n_2.h;
		} else {
			JSON json = p.gettMeta("json");
			String status = json.getChild("status").stringValue();
			if (status != null && status.equals("success")) {
				String name = json.getChild("child").getChild("name").stringValue();
				Long id = json.getChild("child").getChild("id").longValue();

				if (id != null && name != null) {
					Child child = new Child();
					child.name = name;
					child.id = id;
					Registry.getInstance().resolve(UserService.class).appendChild(child);
				}

				return b_2.g(p);
			}
			else {
				btn.setBusy(false);
				navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), "server response status is wrong: " + status));
				return n_2.h;
			}
		}
	}

	/**
	 * The changed field itself is not used; only the name value is checked.
	 */
	public void onFieldChanged(Field field){
		updateEditButtonStyle();
	}

	/**
	 * When editing a child named "Mia", typing "Mia" again or clearing the field makes the button
	 * gray and disabled, while "Mila" makes it green and enabled.
	 */
	private void updateEditButtonStyle() {
		String actualValue = frm.getValue("name");
		if (actualValue.equals(originalNameValue) || actualValue.length() < 1) {
			btn.applyStyles("button.gray");
			btn.setDisabled();
		}  else {
			btn.applyStyles("button.green");
			btn.setEnabled();
		}
	}

}
