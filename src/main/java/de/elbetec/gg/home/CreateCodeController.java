/*
 * Lets the signed-in user tick children who are not yet connected, asks the backend for an
 * invitation token for them, and offers to share that token as plain text. The checkbox form is
 * built only when UserService's subject emits a non-null user, so `frm` stays null until then. The
 * button click runs one chain of stages, each taking the parcel from the stage before it. Saved
 * state that arrives before the form exists is kept in `savedState` and replayed by `buildForm`.
 * The button turns green while at least one checkbox is ticked.
 */
package de.elbetec.gg.home;

import popups.LogUtils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.fields.CaptionField;
import de.elbetec.libs.forms.fields.CheckboxField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.ListHelper;

import f2.b_2;
import f2.c;

import java.util.List;
import java.util.Map;

import n2.H_2;
import n2.k_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;

import t2.e_2;

public class CreateCodeController extends RootController {
	private static final String TAG = "cc:";
	private Form frm;
	private GreenButton btn;
	private String userName;
	/**
	 * Bundle stashed by onRestoreInstanceState while `frm` is still null, replayed by buildForm
	 * once the fields exist.
	 */
	private Bundle savedState;
	private YLayout formContainer;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		navigator.titleBar.setTitle(CommonUtils.i18n("create_code_title"));

		ScrollViewWithPanel c = new ScrollViewWithPanel(this);
		navigator.content.appendChild(c);
		c.setFlex(1);

		formContainer = new YLayout(this);
		c.panel.appendChild(formContainer);


		YLayout u = new YLayout();
		u.setMinHeight(LayoutUtils.dp(45));
		u.setFlex(1);
		u.canBeDirty();
		c.panel.appendChild(u);

		ButtonGroup g = new ButtonGroup();
		c.panel.appendChild(g);

		btn = new GreenButton(this, "button.gray");
		btn.setCaption(CommonUtils.i18n("do_connect"));
		g.appendChild(btn);

		// Stage order matters: an ERROR parcel from startConnectRequest (form not built yet)
		// passes through createInvitationToken unchanged, so handleInvitationResult shows it as a
		// popup.
		m2.c subscription = btn.onClickWithBusyCheck()
		// collect the selected children
		.i(e2.c.a())
		.c(v -> startConnectRequest((YButton) v))
		// request the invitation token in the background
		.i(e_2.b)
		.c(v -> createInvitationToken((RxParcel) v))
		// handle response from the server
		.i(e2.c.a())
		.c(v -> handleInvitationResult((RxParcel) v))
		// ask for what to do with the token
		.c(v -> showSharePopup((RxParcel) v))
		// we might share something...
		.c(v -> shareInvitation((RxParcel) v))
		.j();
		disposables.add(subscription);

		// Null users are filtered out by the predicate, and each later non-null user rebuilds the
		// form.
		m2.c userObserver = new m2.c(v -> buildForm((User) v), k2.b_2.e, k2.b_2.c);
		new H_2(new p_2(Registry.getInstance().resolve(UserService.class).getSubject(), v -> v != null, 0))
		.i(e2.c.a())
		.l(userObserver);
		disposables.add(userObserver);
	}

	/**
	 * Keeps only checkbox fields whose value is "true" and turns their names into ids, e.g. ticked
	 * fields "cb_3" and "cb_42" give [3, 42].
	 */
	private List extractChildrenIds(Form frm) {
		return ListHelper.map(
				ListHelper.filter(
						frm.getFields(),
						p -> isCheckedValue(p)
						),
				p -> parseChildId(p)
				);
	}

	private static Long parseChildId(Field p) {
		// Relies on the "cb_" + child.id naming from buildForm; a name that is not numeric once
		// "cb_" is removed throws NumberFormatException.
		return Long.parseLong(p.name.replace("cb_", ""));
	}

	private static boolean isCheckedValue(Field p) {
		// Only the exact string "true" counts; a null value, "false" or any other text is treated
		// as unticked.
		if (p.type.equals("checkbox")) {
			String s = p.value;
			if (s != null && s.equals("true")) {
				return true;
			}
		}
		return false;
	}

	public c startConnectRequest(YButton button) {
		// The user has not arrived yet, so there are no checkboxes to read; an ERROR parcel with
		// message "try_later" is sent on instead.
		if (frm == null) {
			RxParcel p = new RxParcel("try_later");
			p.type = RxParcel.Type.ERROR;
			return b_2.g(p);
		}
			
		List ids = extractChildrenIds(frm);
		Log.d(TAG, "got children ids: "+ids);
		// An empty selection resets the busy state here, because the chain does not reach a later
		// stage that would reset it.
		if (ids.isEmpty()) {
			btn.setBusy(false);
			LogUtils.showError("connect_children_not_selected", CommonUtils.i18n("error"), navigator);
			return n_2.h;
		}
		// The request body has the shape {"children":{"ids":[...]}} and travels to the backend
		// under the meta key "request".
		JSON json = JSONBuilder.object().v("ids", ids).build();
		JSON req = JSONBuilder.object()
				.v("children", json)
				.build();
		return b_2.g(new RxParcel("start").setMeta("request", req));
	}

	private static c createInvitationToken(RxParcel parcel) {
		// Error parcels skip the backend call so handleInvitationResult can report them.
		if (parcel.type == RxParcel.Type.ERROR) {
			return b_2.g(parcel);
		}
		return Registry.getInstance().resolve(BackendService.class).createInvitationToken(parcel);
	}

	public c handleInvitationResult(RxParcel parcel) {
		if (parcel.type != RxParcel.Type.ERROR) {
			return b_2.g(parcel);
		}
		btn.setBusy(false);
		navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), parcel.message));
		return n_2.h;
	}
	
	/**
	 * The click type is not used. The link is the translated app_server_url with
	 * "invitation?token=" and the token appended, with no separator added; userName, the link and
	 * the token fill share_text in that order.
	 */
	public RxParcel buildSharePayload(String token, PopUp.ClickType type) {
		RxParcel payload = new RxParcel("popup");
		String link = CommonUtils.i18n("app_server_url")+"invitation?token="+token;
		payload.setMeta("shareText", CommonUtils.i18n("share_text", new String[] {userName, link, token}));
		return payload;
	}
	
	public c showSharePopup(RxParcel parcel) {
		// The token is read from the "json" meta of the backend response; if the response or its
		// token is missing, this stage ends without showing the popup.
		JSON json = parcel.gettMeta("json");
		if (json == null) return n_2.h;
		String token = json.q("token").stringValue();		
		if (token == null) return n_2.h;
		btn.setBusy(false);
		PopUp p = PopUp.confirm(CommonUtils.i18n("token"), CommonUtils.i18n("invitation_code_share_popup"));
		p.confirmLabel = CommonUtils.i18n("share");
		navigator.showPopUp(p);
		// Only the popup's OK click produces the payload carrying the share text for
		// shareInvitation.
		return new k_2(
				p.okClick(),
				type -> buildSharePayload(token, (PopUp.ClickType) type),
				1);
	}
	
	public c shareInvitation(RxParcel parcel) {
		String shareText = parcel.gettMeta("shareText");
		if (shareText != null) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			sendIntent.setType("text/plain");
			Intent shareIntent = Intent.createChooser(sendIntent, null);
			startActivity(shareIntent);
		}
		// The parcel is passed on whether or not a share text was present.
		return b_2.g(parcel);
	}

	public void buildForm(User u) {
		// Built in code rather than from XML; translations are off because titles are either
		// already translated or are child names.
		frm = new Form("create_code", false);
		frm.isUsingTranslations = false;
		frm.layoutRenderer = new GGFormRenderer();
		frm.layoutRenderer.setRootView(root);

		Fieldset f = new Fieldset("main", frm);
		frm.addFieldset(f);

		Field fld = (CaptionField) Field.create("caption", null);
		fld.title = CommonUtils.i18n("connect_children");
		f.addField(fld);

		// One checkbox per unconnected child, named "cb_" + id so parseChildId can recover the id.
		for (Child child : u.getNotConnectedChildren()) {
			fld = (CheckboxField) Field.create("checkbox", null);
			fld.name = "cb_"+child.id;
			fld.title = child.name;
			f.addField(fld);
		}
		{// remember full name for sharing
			userName = u.getFullName();
		}
		List<YLayout> l = frm.layoutRenderer.renderForm(frm, this);
		Log.d(TAG, "rendered "+l.size()+" views");
		// Clearing first keeps a rebuild for a newly emitted user from stacking a second copy of
		// the fields.
		formContainer.removeChildren();

		for (YLayout view : l) {
			formContainer.appendChild(view);
		}

		frm = frm;
		// Replays state restored before the form existed, now that the checkbox fields can take
		// the values.
		if (savedState != null) {
			onRestoreInstanceState(savedState);
		}
		if (formContainer.applied) {
			root.applyToChildren();
		}

		// Runs on every build, so each rebuild adds one more subscription to `disposables`.
		setupFormFieldChangesSubscription();
	}

	public void onFieldChanged(Field changedField) {
		updateEditButtonStyle();
	}

	private void setupFormFieldChangesSubscription() {
		if (frm != null) {
			m2.c subscription = new m_2(
					frm.changedFieldsObservable.i(e2.c.a()),
					a -> onFieldChanged((Field) a),
					k2.b_2.d)
					.j();
			disposables.add(subscription);
		}
	}

	private void updateEditButtonStyle() {
		if (frm == null) {
			return;
		}
		
		List<Field> lst = frm.getFields();
		for (Field field : lst) {
			if (field instanceof CheckboxField && "true".equals(((CheckboxField) field).value)) {
				btn.applyStyles("button.green");
				return;
			}
		}
		
		btn.applyStyles("button.gray");
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// With no form yet, the Bundle is kept so buildForm can apply it after the fields are
		// created.
		if (frm != null) {
			String s = state.getString("frm");
			if (s == null) {
				return;
			}
			JSON json = JSON.parse(s);
			Log.d(TAG, "data restored from form: "+json.rawValue().toString()+" type: "+json.rawValue().getClass().getName());
			frm.setValues((Map) json.rawValue());
			isRestored = true;
			frm.layoutRenderer.applyFields(false, true);		
		} else {
			savedState = state;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-empty form values are saved, as a JSON string under "frm", which both restore
		// paths read.
		if (frm != null && !frm.getValues().isEmpty()) {
			JSON data = new JSON(frm.getValues());
			if (data.type != JSON.Type.NULL) {
				outState.putString("frm", data.toString());
			}
		}
		super.onSaveInstanceState(outState);
	}
}
