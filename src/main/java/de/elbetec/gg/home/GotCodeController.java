/*
 * Screen where the user enters an invitation token received from someone else. The form comes from
 * the asset forms/gotcode.xml and is built synchronously in onCreate, so `frm` exists for every
 * later callback. The save button turns green once the token field is exactly 20 characters long.
 * A click validates the form, sends the token to BackendService, reads the response for errors or
 * a "success" status, runs UserService's registration check and then closes the screen. The button
 * and form ride along in the parcel meta so the static stages can reach them.
 */
package de.elbetec.gg.home;

import popups.LogUtils;

import android.os.Bundle;
import android.util.Log;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.UserService;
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
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import f2.b_2;
import f2.c;

import java.util.List;
import java.util.Map;

import n2.m_2;
import n2.n_2;

import t2.e_2;

public class GotCodeController extends RootController {
	private final String TAG = "frm: gc:"; 
	private Form frm;
	private GreenButton insertButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		navigator.titleBar.setTitle(CommonUtils.i18n("code_title"));

		ScrollViewWithPanel c = new ScrollViewWithPanel(this);
		navigator.content.appendChild(c);
		
		c.setFlex(1);

		String formXml = Filesystem.getAssetContent(this, "forms/gotcode.xml");

		frm = new Form(formXml);
		frm.layoutRenderer = new GGFormRenderer();
		frm.layoutRenderer.setRootView(c);

		List<YLayout> l = frm.layoutRenderer.renderForm(frm, this);

		c.panel.appendChild(l);

		YLayout u = new YLayout();
		u.setMinHeight(LayoutUtils.dp(45));
		u.setFlex(1);
		u.canBeDirty();
		c.panel.appendChild(u);

		ButtonGroup g = new ButtonGroup();
		c.panel.appendChild(g);

		this.insertButton = new GreenButton(this, "button.gray");
		this.insertButton.setCaption(CommonUtils.toIcon("save"));
		g.appendChild(insertButton);

		// Every field change restyles the save button from the current token value.
		m2.c fieldChanges = new m_2(
				frm.changedFieldsObservable.i(e2.c.a()),
				v -> onFieldChanged((Field) v),
				k2.b_2.d)
				.j();
		disposables.add(fieldChanges);

		// A parcel that passes the registration check reaches finishObserver, which closes the
		// screen.
		b_2 accepted = this.insertButton.onClickWithBusyCheck()
		.i(e2.c.a())
		.c(v-> submitCode((YButton) v))
		.i(e_2.b)
		.c(v-> acceptInvitation((RxParcel) v))
		.i(e2.c.a())
		.c(v -> handleAcceptResult((RxParcel) v))
		.i(e_2.b)
		.c(v-> doRegistrationCheck((RxParcel) v))
		.i(e2.c.a());
		m2.c finishObserver = new m2.c(v -> finishScreen((RxParcel) v), k2.b_2.e, k2.b_2.c);
		accepted.l(finishObserver);
		disposables.add(finishObserver);
	}


	public void onFieldChanged(Field changedField) {
		updateEditButtonStyle();
	}


	public c submitCode(YButton button) {
		// Old error marks are cleared before validating so fixed fields do not keep them.
		this.frm.layoutRenderer.clearErrors();
		this.frm.validate();
		if (!frm.isValid()) {
			this.frm.layoutRenderer.markErrors(true);
			button.setBusy(false);
			return n_2.h;
		}
		// acceptInvitation is static and reads the form from the parcel, and handleAcceptResult
		// takes the button from the parcel, so both are stored as meta.
		RxParcel payload = new RxParcel("start").setMeta("btn", button).setMeta("frm", frm);
		return b_2.g(payload);
	}

	private static c acceptInvitation(RxParcel parcel) {
		Form form = parcel.gettMeta("frm");
		String token = form.getValue("token");
		// A token that is null, empty or only whitespace (e.g. "   ") never reaches the backend.
		if (token == null || token.trim().equals("")) {
			return n_2.h;
		}
		return Registry.getInstance()
				.resolve(BackendService.class)
				.acceptInvitationToken(parcel, token);
	}
	
	/**
	 * Checks run in order: a transport ERROR parcel, then an "error" string, then an "errors"
	 * object keyed by field name, and finally status "success"; every failing branch resets the
	 * button and shows an alert or field errors.
	 */
	public c handleAcceptResult(RxParcel parcel) {
		if (parcel.type == RxParcel.Type.ERROR) {
			((GreenButton)parcel.gettMeta("btn")).setBusy(false);
			navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), parcel.message));
			return n_2.h;
		}
		JSON json = parcel.gettMeta("json");
		String err = json.q("error").stringValue();
		if (err != null) {
			((GreenButton)parcel.gettMeta("btn")).setBusy(false);
			navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), err));
			return n_2.h;
		}
		JSON errors = json.q("errors");
		if (errors.type == JSON.Type.OBJECT) {
			// Each entry's value is a translation key; entries naming an unknown field or lacking
			// a string message are skipped.
			for (String name : errors.keys()) {
				String em = errors.q(name).stringValue();
				Field f = frm.getField(name);
				if (em != null &&f != null) {
					f.addError(CommonUtils.i18n(em));
				}
			}
			frm.layoutRenderer.markErrors();
			((GreenButton)parcel.gettMeta("btn")).setBusy(false);
			return n_2.h;
		}
		Log.d(TAG, "seems like okay?");
		String status = json.q("status").stringValue();
		if (status != null && status.equals("success")) {
			return b_2.g(parcel);
		}
		((GreenButton)parcel.gettMeta("btn")).setBusy(false);
		LogUtils.showError("unrecoverable_server_error", CommonUtils.i18n("error"), navigator);
		return n_2.h;
	}
	
	private static c doRegistrationCheck(RxParcel parcel) {
		return Registry.getInstance().resolve(UserService.class).doRegistrationCheck(parcel);
	}
	
	public void finishScreen(RxParcel parcel) {

		finish();
	}
	
	private void updateEditButtonStyle() {
		// Only a token of exactly 20 characters enables the button; 19 or 21 characters leave it
		// gray.
		String token = frm.getValue("token");

		if (token.length() == 20) {
			this.insertButton.applyStyles("button.green");
			this.insertButton.setEnabled();
		} else {
			this.insertButton.applyStyles("button.gray");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (frm != null && !frm.getValues().isEmpty()) {
			JSON data = new JSON(frm.getValues());
			if (data.type != JSON.Type.NULL) {
				outState.putString("frm", data.toString());
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// No deferral is needed here, unlike CreateCodeController, because onCreate has already
		// built `frm`; an empty or JSON-null saved string is ignored.
		String s = savedInstanceState.getString("frm");
		if (s != null && !s.isEmpty()) {
			JSON data = JSON.parse(s);
			if (data.type != JSON.Type.NULL) {
				frm.setValues((Map) data.rawValue());
				frm.layoutRenderer.applyFields(false, true);
			}
		}
	}
}
