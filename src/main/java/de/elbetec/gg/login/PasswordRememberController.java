/*
 * Shows a password-reminder screen with a form rendered from forms/password_remember.xml, a
 * recover button and a second button that opens EnterNewPasswordController. A recover click runs
 * one Rx chain of PasswordRememberListener, EventMappingHandler and EventTask stages. In that
 * chain validateForm emits the email and handleServerResponse turns the server JSON into a typed
 * parcel. The chain ends in finishAfterPopUp once the success pop-up is confirmed. The frm field
 * is shared by validation, error marking and the saved-state hooks.
 */
package de.elbetec.gg.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.home.slides.event.EventMappingHandler;
import de.elbetec.gg.home.slides.EventTask;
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
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import n2.m_2;
import n2.n_2;

import t2.e_2;

public class PasswordRememberController extends RootController {

    /**
     * Built in onCreate. validateForm, handleServerResponse and onRestoreInstanceState read it
     * without a null check, so they rely on onCreate having run first; only onSaveInstanceState
     * checks for null.
     */
    private Form frm;

    // entry points used by the listener classes
    public static f2.c onRequestResult(PasswordRememberController controller, GreenButton button, RxParcel parcel) {
        return controller.handleRequestResult(button, parcel);
    }

    public static f2.c processServerResponse(PasswordRememberController controller, RxParcel parcel) {
        return controller.handleServerResponse(parcel);
    }

    public static void onPopUpClosed(PasswordRememberController controller, PopUp.ClickType type) {
        controller.finishAfterPopUp(type);
    }

    public static f2.c validateAndRequestReset(PasswordRememberController controller, YButton button) {
        return controller.validateForm(button);
    }

    public static void onNewPasswordClick(PasswordRememberController controller, YButton button) {
        controller.openNewPasswordScreen(button);
    }

    /**
     * Needs no controller because sendResetRequest is static and works only from the email string.
     */
    public static f2.c requestPasswordReset(String email) {
        return sendResetRequest(email);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.navigator.titleBar.setTitle(CommonUtils.i18n("remember_password"));

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(PasswordRememberController.this);
        this.navigator.content.appendChild(scrollView);
        scrollView.setFlex(1);

        // The renderer is set and given the scroll view as root before renderForm builds the view
        // that goes into the panel.
        String xml_frm = Filesystem.getAssetContent(PasswordRememberController.this, "forms/password_remember.xml");
        this.frm = new Form(xml_frm);
        this.frm.layoutRenderer = new GGFormRenderer();
		this.frm.layoutRenderer.setRootView(scrollView);
        scrollView.panel.appendChild(frm.layoutRenderer.renderForm(frm, PasswordRememberController.this));

        // With flex 1 and a 45 dp minimum, this spacer takes the free height between the form and
        // the buttons, keeping at least 45 dp between them.
        YLayout spacer = new YLayout();
        spacer.setMinHeight(LayoutUtils.dp(45));
        spacer.setFlex(1);
        spacer.canBeDirty();
        scrollView.panel.appendChild(spacer);

		ButtonGroup layout = new ButtonGroup();
        scrollView.panel.appendChild(layout);

        GreenButton btn = new GreenButton(PasswordRememberController.this, "button.green");
        btn.setCaption(CommonUtils.i18n("password_recover"));
        layout.appendChild(btn);

        final GreenButton btnToPassword = new GreenButton(PasswordRememberController.this, "button.transparent");
        btnToPassword.setCaption(CommonUtils.i18n("to_new_password"));
        btnToPassword.setMargin(YogaEdge.TOP, LayoutUtils.dp(16));
        btnToPassword.setPadding(YogaEdge.ALL, LayoutUtils.dp(10));
        // The link button's clicks go to listener kind 0, whose b calls openNewPasswordScreen; the
        // subscriber is added to disposables.
        f2.b_2 toPasswordClicks = btnToPassword.onClick();
        m2.c toPasswordObserver = new m2.c(new PasswordRememberListener(this, 0), k2.b_2.e, k2.b_2.c);
        toPasswordClicks.l(toPasswordObserver);
        this.disposables.add(toPasswordObserver);
        btnToPassword.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(20));
        scrollView.panel.appendChild(btnToPassword);

        // Each click passes through kind 1 (validateForm, emitting the email), .i(e_2.b),
        // EventMappingHandler(11), .i(e2.c.a()), kind 2 (handleServerResponse, emitting a typed
        // parcel) and EventTask(12), which holds the button. Each method casts its input to what
        // the stage before it emits, so reordering the stages breaks those casts.
        f2.b_2 requestFlow = btn
            .onClickWithBusyCheck()
            .c(new PasswordRememberListener(this, 1))
            .i(e_2.b)
            .c(new EventMappingHandler(11))
            .i(e2.c.a())
            .c(new PasswordRememberListener(this, 2))
            .c(new EventTask(this, 12, btn));
        // close the screen once the success pop-up is clicked
        new m_2(requestFlow, new PasswordRememberListener(this, 3), k2.b_2.d).j();
    }

    /**
     * The button argument is ignored. This screen is not finished here, so the new-password screen
     * opens on top of it.
     */
    private void openNewPasswordScreen(YButton btn) {
        startActivity(new Intent(PasswordRememberController.this, EnterNewPasswordController.class));
    }

    /**
     * Errors are cleared before validate so marks from an earlier attempt vanish. A valid form
     * emits the email value alone. An invalid one marks its errors, clears the button's busy state
     * here because no email moves on for this click, and returns n_2.h.
     */
    private f2.c validateForm(YButton btn) {
        Log.d("pwd:", "frm: validate form");
        frm.layoutRenderer.clearErrors();
        frm.validate();

        if (frm.isValid()) {
            String email = frm.getValue("email");
            return f2.b_2.g(email);
        } else {
            frm.layoutRenderer.markErrors();
            btn.setBusy(false);
            return n_2.h;
        }
    }

    /**
     * Works only from its argument. It first sends LogService a line made of the yyyyMMddHHmmss
     * timestamp, ;fp;, the email and a closing semicolon. It then calls
     * AuthService.requestPasswordResetCode with an empty-message parcel whose request meta is
     * {"user":{"email":...},"application_id":1}.
     */
    private static f2.c sendResetRequest(String email) {
        Log.d("pwd", "frm: form is valid, email: " + email);
        String nowTime = DateHelper.format(new Date(), "yyyyMMddHHmmss");
        String logStr = nowTime + ";fp;" + email + ";";

        Registry.getInstance().resolve(LogService.class).send(
            new RxParcel(logStr)
        );

        JSON userJson = JSONBuilder.object()
                .v("email", email)
                .build();

        JSON data = JSONBuilder.object()
                .v("user", userJson)
                .v("application_id", 1)
                .build();

        return Registry.getInstance().resolve(AuthService.class).requestPasswordResetCode(new RxParcel("")
                .setMeta("request", data));
    }

    /**
     * Sets the parcel type from the response. No json meta gives ERROR, and a status of exactly
     * success gives SUCCESS. Any other status gives WAIT and makes the
     * password_remember_email_wrong text the only error on the email field. In every case the same
     * parcel is emitted, so the next stage decides what to show.
     */
    private f2.c handleServerResponse(RxParcel parcel) {
        JSON json = parcel.gettMeta("json");
        if (json != null) {
            JSON status = json.q("status");
            String val = status.stringValue("");
            if (val.equals("success")) {
                Log.d("pwd:", "frm: response is successfull");
                parcel.type = RxParcel.Type.SUCCESS;
            } else {
                parcel.type = RxParcel.Type.WAIT;
                frm.layoutRenderer.clearErrors();
                ArrayList<String> errors = new ArrayList<>();
                errors.add(CommonUtils.i18n("password_remember_email_wrong"));
                frm.getField("email").errors = errors;
                frm.layoutRenderer.markErrors();
                Log.d("pwd:", "frm: unsuccessfull " + json.toString());
            }
        } else {
            parcel.type = RxParcel.Type.ERROR;
            Log.d("pwd:", "frm: no json in response: " + parcel.message);
        }

        return f2.b_2.g(parcel);
    }

    /**
     * The busy flag is cleared for every outcome. On SUCCESS an alert is shown and its okClick
     * stream is returned, so a subscriber gets a value only after the user confirms. ERROR shows
     * the parcel message. WAIT shows nothing because handleServerResponse already marked the
     * field. Both of these end in n_2.h.
     */
    public f2.c handleRequestResult(GreenButton btn, RxParcel parcel) {
        btn.setBusy(false);

        if (parcel.type == RxParcel.Type.SUCCESS){
            Log.d("pwd:", "frm: show success popup");
            PopUp popUp = PopUp.alert("", CommonUtils.i18n("password_remember_request_sent"));
            this.navigator.showPopUp(popUp);
            return popUp.okClick();
        } else if (parcel.type == RxParcel.Type.ERROR) {
			this.navigator.showPopUp(PopUp.alert("", parcel.message));
        }

        return n_2.h;
    }

    /**
     * The click type is ignored, so any click on the pop-up closes the screen.
     */
    private void finishAfterPopUp(PopUp.ClickType type) {
        PasswordRememberController.this.finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the JSON text that onSaveInstanceState stored under frm, puts its map into the
        // form and re-applies the rendered fields so the restored values show.
        String jsonStr = savedInstanceState.getString("frm");
        JSON json = JSON.parse(jsonStr);
        this.frm.setValues((Map) json.rawValue());
        this.frm.layoutRenderer.applyFields(false, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only when the form exists, has at least one value and converts to
        // non-NULL JSON; otherwise no frm key is written.
        if (this.frm != null && !this.frm.getValues().isEmpty()) {
            JSON json = new JSON(this.frm.getValues());
            if (json.type != JSON.Type.NULL) {
                outState.putString("frm", json.toString());
            }
        }
        super.onSaveInstanceState(outState);
    }
}
