/*
 * Shows a change-password form and runs its whole save flow as one chain built in onCreate. Each
 * field change restyles the save button. A click validates the form and packs the button and form
 * into an RxParcel, then adds the current user. It sends the current and new password through
 * AuthService.update. On a success status it exports the encryption keys with the new password and
 * stores that password locally. showResult ends the chain with an error alert, or with a success
 * popup that closes the screen. The steps hand state to each other through parcel metadata keys,
 * so the order of the chain matters.
 */
package de.elbetec.gg.settings;

import logging.LogUtils;

import selectors.UserSelector;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.gg.utils.KeysHolder;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.Validator;
import de.elbetec.libs.forms.validator.EqualTo;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import f2.b_2;
import f2.c;

import java.util.Date;

import n2.H_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;
import n2.z_2;

import t2.e_2;

public class ChangePasswordController extends RootController {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b_2                      deferred;
        z_2                      changes;
        u2.b_2                   subject;
        p_2                      users;
        m2.c                     handler;
        Field                    field;
        Validator                validator;
        ScrollViewWithPanel      scrollView;
        YLayout                  spacer;
        YLayout                  button_group;

        super.onCreate(savedInstanceState);

        scrollView = new ScrollViewWithPanel(this);
        navigator.content.appendChild(scrollView);

        // The form layout is read from an asset file and rendered into the scroll panel; frm must
        // be set here before any later callback reads it.
        frm = new Form(Filesystem.getAssetContent(this, "forms/edit_user_password.xml"));
        navigator.titleBar.setTitle(frm.getTranslatedName());
        frm.layoutRenderer = new GGFormRenderer();
        frm.layoutRenderer.setRootView(scrollView);
        scrollView.panel.appendChild(frm.render(this));

        // The EqualTo validator of current_password compares against
        // the locally stored password
        field = frm.getField("current_password");
        // If no EqualTo validator is present, the field keeps its validators exactly as loaded
        // from the form file.
        validator = ListHelper.find(field.validators, item -> isEqualToValidator(item));
        if (null != validator) {
            validator.properties.put("value", Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key));
        }

        spacer = new YLayout();
        scrollView.panel.appendChild(spacer);
        // The spacer has flex 1 and a minimum height of 45 dp, and sits between the form and the
        // button group.
        spacer.setMinHeight(LayoutUtils.dp(45));
        spacer.setFlex(1.0F);
        spacer.canBeDirty();

        button_group = new ButtonGroup();
        scrollView.panel.appendChild(button_group);

        // The button starts gray; updateEditButtonStyle switches it to green once all inputs
        // qualify.
        edit_btn = new GreenButton(this, "button.gray");
        edit_btn.setCaption(CommonUtils.i18n("save"));
        button_group.appendChild(edit_btn);

        // refresh the save button style on every field change
        changes = frm.changedFieldsObservable.i(e2.c.a());
        // The subscription is kept in disposables together with the final result handler.
        disposables.add(new m_2(changes, changedField -> updateEditButtonStyle(), k2.b_2.d).j());

        // validate the form when the save button is clicked
        deferred = edit_btn.onClickWithBusyCheck().c(button -> doValidateForm((YButton) button));

        // attach the user from the user service
        subject = Registry.getInstance().resolve(UserService.class).getSubject();
        users = new p_2(subject, new UserSelector(18), 0);
        // Every validated click is combined with a user from the selector, and the user is stored
        // under "usr" for sendPasswordChange.
        deferred = deferred.r(new H_2(users), (parcel, user) -> attachUser((RxParcel) parcel, (User) user));

        deferred = deferred.i(e_2.b);

        // send the password change to the server
        deferred = deferred.c(parcel -> sendPasswordChange((RxParcel) parcel));

        deferred = deferred.i(e2.c.a());

        // Errors reaching this handler are dropped by ignoreError and completion does nothing, so
        // user feedback comes only from parcels that reach showResult.
        handler = new m2.c(result -> showResult((RxParcel) result), error -> ignoreError((Throwable) error), () -> doNothing());
        deferred.l(handler);
        disposables.add(handler);
    }

    private static boolean isEqualToValidator(Validator validator) {
        return (validator instanceof EqualTo);
    }

    /**
     * Created in onCreate; read by the style, validation and result callbacks.
     */
    private GreenButton edit_btn;
    /**
     * Set once in onCreate; later steps read it directly or through the parcel's "frm" entry.
     */
    private Form        frm;

    /**
     * A valid form yields a new "update" parcel carrying the clicked button under "btn" and the
     * form under "frm". An invalid form marks its errors, clears the button's busy state and
     * returns n_2.h instead of a parcel.
     */
    private c doValidateForm(YButton button) {
        c deferred;

        frm.validate();
        if (frm.isValid()) {
            frm.layoutRenderer.clearErrors();
            RxParcel rx = new RxParcel("update");
            rx.setMeta("btn", button);
            rx.setMeta("frm", frm);
            deferred = b_2.g(rx);
        } else {
            frm.layoutRenderer.markErrors();
            button.setBusy(false);
            deferred = n_2.h;
        }
        return deferred;
    }

    private void closeAfterPopUp(PopUp.ClickType clickType) {
        this.finish();
    }

    private static final void doNothing() {
    }

    /**
     * Any type other than SUCCESS shows the parcel message, frees the button for another try and
     * logs a timestamped ";cp;" entry with the message. Success logs a ";cp;ss;" line and waits
     * for a click on the popup.
     */
    private void showResult(RxParcel result) {
        PopUp popUp;

        if (result.type != RxParcel.Type.SUCCESS) {
            navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), result.message));
            edit_btn.setBusy(false);
            StringBuilder builder = new StringBuilder();
            LogUtils.appendDate("yyyyMMddHHmmss", builder, ";cp;");
            LogUtils.log(N_2.j(result.message, builder, ";"), Registry.getInstance().resolve(LogService.class));
        } else {
            popUp = PopUp.alert("", CommonUtils.i18n("change_pwd_success"));
            navigator.showPopUp(popUp);
            LogUtils.log(DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";cp;ss;", Registry.getInstance().resolve(LogService.class));
            // closeAfterPopUp ignores which button was clicked and always finishes the controller.
            popUp.subject.l(new m2.c(clickType -> closeAfterPopUp((PopUp.ClickType) clickType), k2.b_2.e, k2.b_2.c));
        }
    }

    private static void ignoreError(Throwable throwable) {
    }

    /**
     * All three field values must be non-null strings here. Example: current filled, new and
     * repeat both "secret1" gives green and enabled; new "abc12" has only 5 characters and stays
     * gray even when the repeat matches.
     */
    private void updateEditButtonStyle() {
        String        newPassword;
        String        newPasswordRepeat;
        String        currentPassword;
        boolean enabled;
        boolean equals;
        boolean secure;

        newPassword       = frm.getValue("new_password");
        newPasswordRepeat = frm.getValue("new_password_repeat");
        currentPassword = frm.getValue("current_password");

        enabled  = ! newPassword.isEmpty() && ! currentPassword.isEmpty() && ! newPasswordRepeat.isEmpty();
        equals   = newPassword.equals(newPasswordRepeat);
        secure   = newPassword.length() >= 6;

        if (enabled && equals && secure) {
            edit_btn.applyStyles("button.green");
            edit_btn.setEnabled();
        } else {
            edit_btn.applyStyles("button.gray");
        }
    }

    /**
     * Returns the same parcel it was given, with the user added.
     */
    private static RxParcel attachUser(RxParcel result, User user) {
        result.setMeta("usr", user);
        return result;
    }

    /**
     * Only a SUCCESS parcel causes the new password to replace the one stored under the
     * userPassword key. That key is what onCreate loads into the EqualTo check the next time the
     * screen opens.
     */
    private static RxParcel storeNewPasswordIfExported(RxParcel result, Form frm) {
        PasswordStorageService pwd;

        if (result.type == RxParcel.Type.SUCCESS) {
            pwd = (PasswordStorageService) N_2.e("pwd:", "pwd: password saved and exporterd successfully, store new password locally", PasswordStorageService.class);
            pwd.setData(GGConstants.KeyTypes.userPassword.key, frm.getValue("new_password"));
        }
        return result;
    }

    /**
     * Runs after the password update. A missing "json" entry, or a status other than "success",
     * marks the parcel ERROR and returns it as is. A success status still ends in ERROR when
     * encryption is not possible. Otherwise it adds the current key pair and the user to the
     * parcel and passes them with the new password to exportEncryprionKeys. The export result then
     * goes through storeNewPasswordIfExported.
     */
    public static c exportKeysAfterChange(RxParcel result, User user, Form frm) {
        KeysHolder  keysHolder;
        b_2         observer;
        JSON        json;

        json = ((JSON) result.gettMeta("json"));
        if (json != null && json.q("status").stringValue("").equals("success")) {
            if (! Registry.getInstance().resolve(EncryptionService.class).isEncryptionPossible()) {
                result.type = RxParcel.Type.ERROR;
                return b_2.g(result);
            }
            keysHolder = (Registry.getInstance().resolve(EncryptionService.class)).getKeysHolder();
            result.setMeta("user_public", keysHolder.publicKey);
            result.setMeta("user_private", keysHolder.privateKey);
            result.setMeta("user", user);
            observer = Registry.getInstance().resolve(UserService.class).exportEncryprionKeys(result, frm.getValue("new_password"));
            return new n2.k_2(observer, parcel -> storeNewPasswordIfExported((RxParcel) parcel, frm), 1);

        } else {
           result.type = RxParcel.Type.ERROR;
           return b_2.g(result);
        }
    }

    /**
     * Reads "usr" and "frm" from the parcel metadata, so attachUser and doValidateForm must have
     * run first in the chain.
     */
    private static c sendPasswordChange(RxParcel result) {
        JSON         json;
        User         user;
        Form         frm;
        AuthService  service;
        b_2          deferred;

        user = (User) result.gettMeta("usr");
        frm = (Form) result.gettMeta("frm");

        json = JSONBuilder.object()
                .v("current_password", frm.getValue("current_password"))
                .v("password", frm.getValue("new_password"))
                .build();

        // The request body is stored under "request" as a "user" object holding the current
        // password and the new one under "password".
        result.setMeta("request", JSONBuilder.object().v("user", json).build());

        service = Registry.getInstance().resolve(AuthService.class);
        deferred = service.update(result);
        // The user and form are captured here so exportKeysAfterChange can still use them after
        // the update returns.
        return deferred.c(parcel -> exportKeysAfterChange((RxParcel) parcel, user, frm));
    }

}
