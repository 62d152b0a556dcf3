/*
 * Lets a user set a new password with a reset token, which comes either from the "token" intent
 * extra or from a reset link the user pastes into an extra form field. onCreate builds the form
 * from an asset, adds the link field and an explanation only when no token arrived, and wires the
 * button so a click runs validateForm, resetPassword and handleResetResponse in turn, then
 * cleanLocalKeys for each parcel, then handleRememberResponse. The fields frm, rememberButton and
 * token are set in onCreate and read by those steps, so onCreate must run before any click.
 * Closing the success popup reaches closeOnPopUp, which finishes the screen.
 */
package de.elbetec.gg.login;

import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;
import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.fields.StringField;
import de.elbetec.libs.forms.validator.NotEmpty;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import n2.m_2;
import n2.n_2;

import t2.e_2;

public class EnterNewPasswordController extends RootController {
    /**
     * Built in onCreate; validateForm and resetPassword read its values, and validateForm drives
     * its error marks.
     */
    private Form frm;
    private GreenButton rememberButton;
    /**
     * Replaced in onCreate by the intent extra, which can be null; resetPassword parses the link
     * field whenever this is null or empty.
     */
    public String token = "";

    /**
     * Reads the token from the query part of a pasted link, e.g. a query
     * "a=1&reset_password_token=abc" yields "abc". A link with no query, no matching pair or a
     * malformed format returns null, and text without a URL scheme counts as malformed.
     */
    public static String getResetPasswordToken(String resetUrl) {
        try {
            URL url = new URL(resetUrl);
            String query = url.getQuery();
            if (query != null) {
                String[] queryParams = query.split("&");
                for (String queryParam : queryParams) {
                    String[] keyValue = queryParam.split("=");
                    // A pair such as "reset_password_token=" splits to one part, since split drops
                    // trailing empty strings, and "reset_password_token=a=b" splits to three, so
                    // both are skipped.
                    if (keyValue.length == 2 && keyValue[0].equals("reset_password_token")) {
                        String resetPasswordToken = keyValue[1];
                        return resetPasswordToken;
                    }
                }
            }
        } catch (MalformedURLException e) {
            System.err.println("Invalid URL format: " + e.getMessage());
        }
        return null;
    }
    /**
     * Makes the spacer take the panel's remaining height, with 45 as its minimum.
     */
    public static void configureLayout(YLayout layout) {
        layout.setMinHeight(45.0F);
        layout.setFlex(1.0F);
    }

    /**
     * Old error marks are cleared before validating so only the current errors are shown. On
     * failure it resets the button's busy state itself and returns n_2.h in place of the password.
     */
    f2.c validateForm (YButton yButton)  {
        Log.d("pwd:", "frm: validate form");
        frm.layoutRenderer.clearErrors();
        frm.validate();
        if (!frm.isValid()) {
            frm.layoutRenderer.markErrors();
            yButton.setBusy(false);
            return n_2.h;
        }

        // Only the "new_password" value is passed on; resetPassword uses it for both password
        // fields.
        return f2.b_2.g(frm.getValue("new_password"));
    }

    /**
     * Prefers the token from the intent and falls back to parsing the "reset_password_link" field,
     * which exists only when no token arrived.
     */
    f2.c resetPassword(String newPassword) {
        Log.d("pwd", "frm: form is valid");

        String resetToken = token;
        if (resetToken == null || resetToken.isEmpty()) {
            resetToken = getResetPasswordToken(frm.getValue("reset_password_link"));
        }

        // With no token from either source, no request is sent and an ERROR parcel goes on to
        // handleResetResponse.
        if (resetToken == null || resetToken.isEmpty()) {
            RxParcel rxError = new RxParcel("token_not_found");
            rxError.type = RxParcel.Type.ERROR;
            return f2.b_2.g(rxError);
        }

        // The same value goes into password and password_confirmation, so the two always match in
        // the request.
        JSON user = JSONBuilder.object()
                .v("password", newPassword)
                .v("password_confirmation", newPassword)
                .v("reset_password_token", resetToken)
                .build();

        JSON request = JSONBuilder.object()
                .v("user", user)
                .build();

        return Registry.getInstance()
                .resolve(AuthService.class)
                .resetPassword(new RxParcel("").setMeta("request", request));
    }

    /**
     * Only a status of exactly "success" makes the parcel SUCCESS. Any other status sets ERROR
     * with the translated "cannot_reset_password" message, and a parcel without json becomes ERROR
     * with its existing message kept.
     */
    public static f2.c handleResetResponse(RxParcel rxParcel) {
        JSON json = rxParcel.gettMeta("json");
        if (json != null) {
            JSON status = json.getChild("status");
            if (status.stringValue("").equals("success")) {
                Log.d("pwd:", "frm: response is successfull");
                rxParcel.type = RxParcel.Type.SUCCESS;
            } else {
                rxParcel.type = RxParcel.Type.ERROR;
                rxParcel.message = CommonUtils.i18n("cannot_reset_password");
                Log.d("pwd:", "frm: unsuccessfull " + json.toString());
            }
        } else {
            rxParcel.type = RxParcel.Type.ERROR;
            M.a_2.q(new StringBuilder("frm: no json in response: "), rxParcel.message, "pwd:");
        }

        return f2.b_2.g(rxParcel);
    }

    /**
     * Only a SUCCESS parcel removes the stored keys; other parcels pass through untouched.
     */
    public static void cleanLocalKeys(RxParcel rxParcel) {
        if (rxParcel.type == RxParcel.Type.SUCCESS) {
            PasswordStorageService pwdStorage = (PasswordStorageService) N_2.e("pwd:",
                    "frm: success, clean locally stored keys", PasswordStorageService.class);
            pwdStorage.removeAllKeys();
        }
    }

    /**
     * Runs after the switch with e2.c.a(). Only the success branch hands the popup's OK click on
     * to the subscriber, so only a successful reset leads to closeOnPopUp. The error popup and
     * other parcel types return n_2.h.
     */
    f2.c handleRememberResponse(RxParcel rxParcel) {
        rememberButton.setBusy(false);

        if (rxParcel.type == RxParcel.Type.SUCCESS) {
            Log.d("pwd:", "frm: show success popup");
            PopUp okPopUp = PopUp.alert("", CommonUtils.i18n("password_remember_successfull"));

            // The log line is the current time as yyyyMMddHHmmss followed by ";rp;ss;".
            M.a_2.n(DateHelper.format(new Date(), "yyyyMMddHHmmss")+";rp;ss;", Registry.getInstance().resolve(LogService.class));
            navigator.showPopUp(okPopUp);
            return okPopUp.okClick();
        } else if (rxParcel.type == RxParcel.Type.ERROR) {
            StringBuilder logEntry = new StringBuilder();
            M.a_2.p("yyyyMMddHHmmss", logEntry, ";rp;");
            M.a_2.n(N_2.j(rxParcel.message, logEntry, ";"), Registry.getInstance().resolve(LogService.class));
            navigator.showPopUp(PopUp.alert("",rxParcel.message));
        }
        return n_2.h;
    }

    /**
     * The click type is ignored; any click on the success popup finishes the screen.
     */
    void closeOnPopUp(PopUp.ClickType clickType) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
        navigator.content.appendChild(scrollView);

        // getStringExtra returns null when the extra is absent, which the checks below treat like
        // an empty token.
        token = getIntent().getStringExtra("token");

        String formXml = Filesystem.getAssetContent(this, "forms/password_remember_set_new.xml");
        frm = new Form(formXml);
        // The link field is added before the form is rendered, so it appears on screen and its
        // NotEmpty check runs in validateForm.
        if (token == null || token.isEmpty()) {
            StringField resetUrlField = (StringField) Field.create("string", null);
            resetUrlField.name = "reset_password_link";
            resetUrlField.title = "reset_password_link";
            resetUrlField.type = "string";
            resetUrlField.validators.add(new NotEmpty());
            frm.getFieldset("set_pwd").addField(resetUrlField);
        }

        navigator.titleBar.setTitle(frm.getTranslatedName());

        frm.layoutRenderer = new GGFormRenderer();
        // The renderer needs its root view before frm.render is called below.
        frm.layoutRenderer.setRootView(root);

        scrollView.panel.appendChild(frm.render(this));

        if (token == null || token.isEmpty()) {
            YTextView explanation = new YTextView(this);
            explanation.setText(CommonUtils.i18n("reset_password_link_explanation"));
            explanation.applyStyles("label.form.subheader");
            explanation.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
            scrollView.panel.appendChild(explanation);
        }

        YLayout spacer = new YLayout();

        scrollView.panel.appendChild(spacer);
        spacer.configure(view -> configureLayout((YLayout) view));

        ButtonGroup buttonGroup = new ButtonGroup();
        scrollView.panel.appendChild(buttonGroup);

        rememberButton = new GreenButton(this, "button.green");
        rememberButton.setCaption(CommonUtils.i18n("password_recover"));

        buttonGroup.appendChild(rememberButton);

        // validateForm either passes the password on or stops the click with n_2.h; resetPassword
        // runs after the switch with e_2.b.
        f2.b_2 rememberButtonClick = rememberButton.onClickWithBusyCheck()
                .c(button -> validateForm((YButton) button))
                .i(e_2.b)
                .c(password -> resetPassword((String) password))
                .c(parcel -> handleResetResponse((RxParcel) parcel));
        // removes the locally stored keys for every response before it reaches the main thread
        f2.b_2 rememberClicked = new m_2(rememberButtonClick,
                parcel -> cleanLocalKeys((RxParcel) parcel), k2.b_2.d)
                .i(e2.c.a())
                .c(parcel -> handleRememberResponse((RxParcel) parcel));

        // Kept in disposables together with the controller's other subscriptions.
        m2.c clickSubscriber = new m2.c(
                clickType -> closeOnPopUp((PopUp.ClickType) clickType),
                k2.b_2.e,
                k2.b_2.c
        );
        rememberClicked.l(clickSubscriber);
        disposables.add(clickSubscriber);
    }
}
