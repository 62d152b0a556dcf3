/*
 * Signs a user in with email and password. onCreate renders the login form, reacts to field
 * changes so the show_password field masks or unmasks the password, and wires the login button
 * through validateLogin, loginRequest, checkLoginResponse, checkRegistration and
 * handleLoginResult, with finishAfterLogin closing the screen. When the response holds a user
 * object, checkLoginResponse saves the user through UserService and the password through
 * PasswordStorageService. Form values are carried across recreation under the bundle key "frm".
 */
package de.elbetec.gg.login;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.DateHelper;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import n2.l_2;
import n2.n_2;

import t2.e_2;

public class LoginController extends RootController {
	private Form frm;
	private final String TAG = "user:";

	/**
	 * Reacts only to the show_password field: the value "true" unmasks the password field and any
	 * other value masks it. Expects a field named "password" in the same form.
	 */
	public static void toggleSecureField(Field field) {
		if (field.name.equals("show_password")) {
			if (field.value.equals("true")) {
				field.getForm()
					.getField("password")
					.properties.put("secure", "false");
			} else {
				field.getForm()
				.getField("password")
				.properties.put("secure", "true");
			}
		}
	}

	/**
	 * Re-applies all fields so a changed "secure" property reaches the rendered widget, then
	 * refreshes the root's children.
	 */
	void applyFieldChanges (Field field) {
		field.getForm().layoutRenderer.applyFields(false,true);

		root.applyToChildren();
	}

	/**
	 * Clears the last known user and emits a fresh User before validating, so the previous user is
	 * reset even when the form turns out invalid. A valid form yields a parcel carrying email,
	 * password and the form itself as meta.
	 */
	f2.c validateLogin(YButton loginButton) {
		Registry.getInstance().resolve(UserService.class).lastKnownUser = new User();
		Registry.getInstance().resolve(UserService.class).subject.k(new User());
		loginButton.hideKeyboard();

		frm.layoutRenderer.clearErrors();
		frm.validate();
		if (!frm.isValid()) {
			Log.d(TAG, "form is not valid!");
			// On an invalid form the busy flag is reset here and n_2.h is returned in place of a
			// parcel.
			frm.layoutRenderer.markErrors(false);
			loginButton.setBusy(false);
			return n_2.h;
		}
		Log.d(TAG, "form is valid!");
		return f2.b_2.g(new RxParcel("")
				.setMeta("email", frm.getValue("email"))
				.setMeta("password", frm.getValue("password"))
				.setMeta("frm", frm));
	}

	public static f2.c loginRequest(RxParcel rxParcel) {
		String email = rxParcel.gettMeta("email");
		String password = rxParcel.gettMeta("password");
		// The attempt is logged with a timestamp, ";li;" and the email before the request is sent.
		String logMessage = DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";li;" + email + ";";

		Registry.getInstance().resolve(LogService.class).send(new RxParcel(logMessage));
		
		JSON user = JSONBuilder.object()
				.v("auth_by", "password")
				.v("email", email)
				.v("password", password)
				.build();

		JSON request = JSONBuilder.object()
				.v("user", user)
				.build();

		// The request goes on the same parcel, so its "password" meta is still there for
		// checkLoginResponse.
		rxParcel.setMeta("request", request);
		return Registry.getInstance()
				.resolve(AuthService.class)
				.login(rxParcel);
	}

	@SuppressWarnings("unchecked")
	f2.c checkLoginResponse(RxParcel rxParcel) {
		Log.d(TAG, "check login");
		if (rxParcel.type != RxParcel.Type.ERROR) {
			JSON json = rxParcel.gettMeta("json");

			JSON errors = json.getChild("errors");
			// An errors object turns the parcel into an ERROR, so the error popup appears and the
			// busy flag is cleared.
			if (errors.type == JSON.Type.OBJECT) {
				Log.d(TAG, "errors as dictionary: (" + errors.toString() + ")");
				rxParcel.type = RxParcel.Type.ERROR;
				rxParcel.message = errors.toString();
			} else if (errors.stringValue() != null) {
				rxParcel.type = RxParcel.Type.ERROR;
				rxParcel.message = CommonUtils.i18n(errors.stringValue());
			} else {
				JSON user = json.getChild("user");
				if (user.type == JSON.Type.OBJECT) {
					User u = new User();
					// Missing names and email fall back to placeholder values; the tokens have no
					// default.
					u.first_name = user.getChild("firstName").stringValue("empty");
					u.last_name = user.getChild("lastName").stringValue("empty");
					u.email = user.getChild("email").stringValue("empty@email.com");
					u.accessToken = user.getChild("accessToken").stringValue();
					u.refreshToken = user.getChild("refreshToken").stringValue();
					JSON tokenInfo = user.getChild("tokenInfo");
					String tokenExpiryDateStr = tokenInfo.getChild("exp").stringValue();
					// Without an "exp" value the expiry date is left unset.
					if (tokenExpiryDateStr != null) {
						u.accessTokenExpiryDate = DateHelper.parse(tokenExpiryDateStr, GGConstants.jsonFormat);
						if (u.accessTokenExpiryDate == null) {
							// Fallback for wrong token expiry date
							u.accessTokenExpiryDate = new Date();
						}
					}

					String password = rxParcel.gettMeta("password");
					PasswordStorageService passwordStorageService = (PasswordStorageService) N_2.e(TAG,
							"save password locally", PasswordStorageService.class);
					passwordStorageService.setData(GGConstants.KeyTypes.userPassword.key, password);

					// Records in shared preferences that the user's keys count as exported.
					Filesystem.getSharedPreferences().edit().putBoolean("user_keys_exported", true).apply();

					Registry.getInstance()
							.resolve(UserService.class)
							.save(u);
				}
			}
		}
		return f2.b_2.g(rxParcel);
	}

	public static f2.c checkRegistration(RxParcel rxParcel) {
		return Registry.getInstance()
				.resolve(UserService.class)
				.doRegistrationCheck(rxParcel);
	}

	f2.c closePopUp(PopUp.ClickType clickType) {
		navigator.closePopUp();
		return n_2.h;
	}

	/**
	 * Clears the busy flag first, whatever the outcome. An ERROR parcel shows a popup, is logged,
	 * and the result of closePopUp after the OK click goes to the subscriber. Any other parcel
	 * goes on to finishAfterLogin.
	 */
	public f2.c handleLoginResult(GreenButton loginButton, RxParcel rxParcel) {
		loginButton.setBusy(false);
		if (rxParcel.type == RxParcel.Type.ERROR) {
			Log.d(TAG, "got error: " + rxParcel.message);
			PopUp errorPopUp = PopUp.alert(CommonUtils.i18n("error"),rxParcel.message);

			StringBuilder logMessage = new StringBuilder();
			M.a_2.p("yyyyMMddHHmmss", logMessage, ";li;");

			M.a_2.n(N_2.j(rxParcel.message, logMessage, ";"), Registry.getInstance().resolve(LogService.class));

			navigator.showPopUp(errorPopUp);
			return errorPopUp.okClick()
				.c(popUpClickType -> closePopUp((PopUp.ClickType) popUpClickType));
		}
		return f2.b_2.g(rxParcel);
	}

	void finishAfterLogin(RxParcel rxParcel) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		navigator.titleBar.setTitle(CommonUtils.i18n("login"));

		ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
		navigator.content.appendChild(scrollView);

		scrollView.setFlex(1.0F);

		String formXml = Filesystem.getAssetContent(this, "forms/login.xml");
		frm = new Form(formXml);

		frm.layoutRenderer = new GGFormRenderer();
		frm.layoutRenderer.setRootView(scrollView);
		scrollView.panel.appendChild(frm.layoutRenderer.renderForm(frm, this));

		// Field changes are switched with e2.c.a() before they reach the UI steps.
		f2.b_2 formValueChanges = frm.changedFieldsObservable
				.i(e2.c.a());

		m2.c formValueChangeSubscriber = new m2.c(
				field -> applyFieldChanges((Field) field),
				k2.b_2.e,
				k2.b_2.c
		);
		Objects.requireNonNull(formValueChangeSubscriber, "observer is null");
		try {
			// the password visibility is toggled for each change before the subscriber re-applies the fields
			formValueChanges.l(new l_2(formValueChangeSubscriber,
					field -> toggleSecureField((Field) field),
					k2.b_2.d, k2.b_2.c, k2.b_2.c));
		} catch (NullPointerException e) {
			throw e;
		} catch (Throwable e) {
			h3.d_2.p(e);
			h3.d_2.m(e);
			NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
			npe.initCause(e);
			throw npe;
		}
		disposables.add(formValueChangeSubscriber);

		YLayout spacer = new YLayout();
		spacer.setMinHeight(LayoutUtils.dp(45));
		spacer.setFlex(1.0F);
		spacer.canBeDirty();

		scrollView.panel.appendChild(spacer);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		scrollView.panel.appendChild(buttonGroup);

		GreenButton loginButton = new GreenButton(this, "button.green");
		loginButton.setCaption(CommonUtils.i18n("login"));

		buttonGroup.appendChild(loginButton);

		f2.b_2 loginButtonClick = loginButton.onClickWithBusyCheck();


		m2.c clickSubscriber = new m2.c(
				parcel -> finishAfterLogin((RxParcel) parcel),
				k2.b_2.e,
				k2.b_2.c
		);

		// validateLogin can stop the click with n_2.h; the request and response checks run after
		// the switch with e_2.b, and handleLoginResult after the switch with e2.c.a().
		loginButtonClick
			.c(button -> validateLogin((YButton) button))
			.i(e_2.b)
			.c(parcel -> loginRequest((RxParcel) parcel))
			.c(parcel -> checkLoginResponse((RxParcel) parcel))
			.c(parcel -> checkRegistration((RxParcel) parcel))
			.i(e2.c.a())
			.c(parcel -> handleLoginResult(loginButton, (RxParcel) parcel))
			.l(
				clickSubscriber
			);
		disposables.add(clickSubscriber);

	}

	/**
	 * Runs after onCreate, so frm and its renderer exist; it reloads the values written by
	 * onSaveInstanceState and re-applies the fields so the widgets show them.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String frmJSONstring = savedInstanceState.getString("frm");
		JSON frmJSON = JSON.parse(frmJSONstring);
		frm.setValues((Map<String, Object>) frmJSON.rawValue());
		frm.layoutRenderer.applyFields(false, true);
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Nothing is saved when the form is missing, has no values or its JSON is of type NULL.
		if (this.frm != null && !this.frm.getValues().isEmpty()) {
			JSON jsonFrm = new JSON(frm.getValues());
			if (jsonFrm.type != JSON.Type.NULL) {
				savedInstanceState.putString("frm", jsonFrm.toString());
			}
		}
        super.onSaveInstanceState(savedInstanceState);
    }

}
