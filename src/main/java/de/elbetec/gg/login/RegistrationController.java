/*
 * Runs the registration screen: a form from forms/register.xml, live handling of field changes,
 * and a register button whose clicks pass through a chain of RegistrationListener and
 * EventMappingHandler stages. The chain validates the form, sends the registration, and turns
 * server errors into field marks or a SUCCESS parcel. It then logs in with the same credentials,
 * stores the password, runs UserService's registration check and closes the screen. One RxParcel
 * travels the chain, its frm and btn metas carrying the form and button to the steps that read
 * them.
 */
package de.elbetec.gg.login;

import android.os.Bundle;
import android.util.Log;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.event.EventMappingHandler;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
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
import de.elbetec.libs.utils.ListHelper;

import java.util.Date;

import n2.l_2;
import n2.n_2;

import o2.j_2;

import t2.e_2;

public class RegistrationController extends RootController {
    private final String TAG = "frm: registration:";

    private Form frm;
    /**
     * Kept so that checksFinished, which does not read its parcel, can clear the busy state at the
     * end of the chain.
     */
    private GreenButton btn;

    // entry points used by the listener classes
    public static f2.c onRegistrationResult(RegistrationController controller, RxParcel parcel) {
        return controller.handleRegistrationResult(parcel);
    }

    public static f2.c savePasswordAndCheck(RegistrationController controller, RxParcel parcel) {
        return controller.savePasswordLocally(parcel);
    }

    public static void updateSecureFields(Field field) {
        toggleSecureFields(field);
    }

    public static f2.c checkLoginStatus(RxParcel parcel) {
        return checkLoginOnServer(parcel);
    }

    public static f2.c onSubmitClick(RegistrationController controller, YButton button) {
        return controller.submitForm(button);
    }

    public static void onFieldsChanged(RegistrationController controller, Field field) {
        controller.refreshFormLayout(field);
    }

    public static f2.c registerUser(RxParcel parcel) {
        return registerOnServer(parcel);
    }

    public static void onChecksFinished(RegistrationController controller, RxParcel parcel) {
        controller.checksFinished(parcel);
    }

    public static f2.c loginAfterSuccess(RegistrationController controller, RxParcel parcel) {
        return controller.loginAfterRegistration(parcel);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.navigator.titleBar.setTitle(CommonUtils.i18n("registration"));
        final ScrollViewWithPanel scrollView = new ScrollViewWithPanel(RegistrationController.this);
        this.navigator.content.appendChild(scrollView);
        scrollView.setFlex(1);

        String xml_frm = Filesystem.getAssetContent(RegistrationController.this, "forms/register.xml");
        this.frm = new Form(xml_frm);
        this.frm.layoutRenderer = new GGFormRenderer();
        this.frm.layoutRenderer.setRootView(scrollView);
        scrollView.panel.appendChild(this.frm.layoutRenderer.renderForm(this.frm, RegistrationController.this));

        // Field changes are taken after .i(e2.c.a()) and end in listener kind 0, which calls
        // refreshFormLayout.
        f2.b_2 changedFields = this.frm.changedFieldsObservable.i(e2.c.a());
        m2.c fieldObserver = new m2.c(new RegistrationListener(this, 0), k2.b_2.e, k2.b_2.c);
        // A NullPointerException passes through unchanged. Any other Throwable is handed to
        // h3.d_2.p and h3.d_2.m and then rethrown as the cause of a new NullPointerException, so
        // callers see only that one type.
        try {
            // toggles the secure flag of the password fields before the layout is refreshed
            changedFields.l(new l_2(fieldObserver, new EventMappingHandler(12), k2.b_2.d, k2.b_2.c, k2.b_2.c));
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            h3.d_2.p(e);
            h3.d_2.m(e);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
        this.disposables.add(fieldObserver);

        // A flex-1 spacer with a 45 dp minimum keeps the button group below the form with at least
        // that gap.
        YLayout layout = new YLayout(RegistrationController.this);
        layout.setMinHeight(LayoutUtils.dp(45));
        layout.setFlex(1);
        scrollView.panel.appendChild(layout);

        ButtonGroup btnLayout = new ButtonGroup();
        scrollView.panel.appendChild(btnLayout);

        GreenButton btn = new GreenButton(RegistrationController.this, "button.green");
        btn.setCaption(CommonUtils.i18n("register"));
        btnLayout.appendChild(btn);
        this.btn = btn;

        // One value is reused for both .i(...) switches that come before the server stages.
        j_2 backgroundScheduler = e_2.b;
        // Stage order is kind 1 submitForm, EventMappingHandler(13), kind 2
        // handleRegistrationResult, kind 3 loginAfterRegistration, EventMappingHandler(14), then
        // kind 4 savePasswordLocally. Each method casts its input to the type the stage before it
        // emits, so reordering breaks the casts.
        f2.b_2 registrationFlow = btn.onClickWithBusyCheck()
            .c(new RegistrationListener(this, 1))
            .i(backgroundScheduler)
            .c(new EventMappingHandler(13))
            .i(e2.c.a())
            .c(new RegistrationListener(this, 2))
            // here, the registration in the auth service was successfull (or not)
            .i(backgroundScheduler)
            .c(new RegistrationListener(this, 3))
            .c(new EventMappingHandler(14))
            .c(new RegistrationListener(this, 4))
            .i(e2.c.a());
        // Listener kind 5 falls to b's default branch and so reaches checksFinished, which closes
        // the screen.
        m2.c finishObserver = new m2.c(new RegistrationListener(this, 5), k2.b_2.e, k2.b_2.c);
        registrationFlow.l(finishObserver);
        this.disposables.add(finishObserver);
    }

    /**
     * Only a change of the field named show_password matters. A value of exactly true sets secure
     * to false on both password and password_confirm. Any other value, such as false, sets secure
     * back to true. Only the properties change here; refreshFormLayout is what applies them to the
     * layout.
     */
    private static void toggleSecureFields(Field frm) {
        if (frm.name.equals("show_password")) {
            if (frm.value.equals("true")) {
                String secure = "false";
                frm.getForm().getField("password").properties.put("secure", secure);
                frm.getForm().getField("password_confirm").properties.put("secure", secure);
            } else {
                String secure = "true";
                frm.getForm().getField("password").properties.put("secure", secure);
                frm.getForm().getField("password_confirm").properties.put("secure", secure);
            }
        }
    }

    /**
     * Calls applyFields on the form's renderer and then root.applyToChildren, so property changes
     * made by toggleSecureFields reach the layout.
     */
    private void refreshFormLayout(Field frm) {
        frm.getForm().layoutRenderer.applyFields(false, true);
        RegistrationController.this.root.applyToChildren();
    }

    /**
     * On every click, even one whose form then fails, lastKnownUser is reset to a new User and
     * subject.k gets another new User before validation. An invalid form clears the busy state and
     * returns n_2.h. A valid one emits an empty-message parcel whose frm and btn metas later
     * stages read.
     */
    private f2.c submitForm(YButton button) {
        Registry.getInstance().resolve(UserService.class).lastKnownUser = new User();
        Registry.getInstance().resolve(UserService.class).subject.k(new User());

        button.hideKeyboard();
        frm.layoutRenderer.clearErrors();
        frm.validate();

        if (!frm.isValid()) {
            Log.d(TAG, "form is not valid!");
            frm.layoutRenderer.markErrors(false);
            button.setBusy(false);

            return n_2.h;
        } else {
            Log.d(TAG, "form is valid!");
            return f2.b_2.g(new RxParcel("")
                    .setMeta("frm", frm)
                    .setMeta("btn", button)
            );
        }
    }

    /**
     * Static, so it works only from the parcel. It sends LogService a line of timestamp, ;rg;,
     * email and ;. It then stores {"user":{first_name,last_name,password,email}} as the request
     * meta on the same incoming parcel, not a new one, and passes that parcel to
     * AuthService.register.
     */
    private static f2.c registerOnServer(RxParcel frmParcel) {
        Log.d("frm:", "registering on server");

        Form frm = frmParcel.gettMeta("frm");

        String nowTime = DateHelper.format(new Date(), "yyyyMMddHHmmss");
        String logStr = nowTime + ";rg;" + frm.getValue("email") + ";";

        Registry.getInstance().resolve(LogService.class).send(
            new RxParcel(logStr)
        );

        JSON userJson = JSONBuilder.object()
            .v("first_name", frm.getValue("first_name"))
            .v("last_name", frm.getValue("last_name"))
            .v("password", frm.getValue("password"))
            .v("email", frm.getValue("email"))
            .build();

        JSON data = JSONBuilder.object()
            .v("user", userJson)
            .build();

		frmParcel.setMeta("request", data);
        return Registry.getInstance().resolve(AuthService.class).register(frmParcel);
    }

    /**
     * There are three outcomes. ERROR clears the btn meta's busy state, shows an error pop-up with
     * the message and returns n_2.h. If errors is a JSON object, each key whose value is an array
     * gets its field's error list built by ListHelper.map with EventMappingHandler(15); non-array
     * values are skipped, then errors are marked and n_2.h is returned. Otherwise the parcel is
     * emitted, typed SUCCESS only when created_at has a string value, else with its type
     * unchanged.
     */
    private f2.c handleRegistrationResult(RxParcel parcel) {
        if(parcel.type == RxParcel.Type.ERROR){
            ((GreenButton) parcel.gettMeta("btn")).setBusy(false);
            this.navigator.showPopUp(new PopUp(PopUp.Type.alert, CommonUtils.i18n("error"), parcel.message));
            return n_2.h;
        } else {
            JSON registrationJson = parcel.gettMeta("json");

            JSON serverErrors = registrationJson.q("errors");

            if (serverErrors.type == JSON.Type.OBJECT) {
                Form frm = parcel.gettMeta("frm");
                // JSON error fields
                for (String key : serverErrors.keys()) {
                    JSON serverField = serverErrors.q(key);
                    // Json error subfields
                    if(serverField.type == JSON.Type.ARRAY){
                        frm.getField(key).errors = ListHelper.map(serverField.arrayValue(),
                            new EventMappingHandler(15)
                        );
                    }
                }
                frm.layoutRenderer.markErrors(true);
                ((GreenButton)parcel.gettMeta("btn")).setBusy(false);
                return n_2.h;
            } else {
                JSON createdAt = registrationJson.q("created_at");
                if (createdAt.stringValue() != null) {
                    // User wurde erfolgreich angelegt
                    parcel.type = RxParcel.Type.SUCCESS;
                    Log.d(TAG, "registration was successfull");
                }

				return f2.b_2.g(parcel);
            }
        }
    }

    /**
     * Only a SUCCESS parcel leads to login. The form's email and password go into
     * {"user":{password,email,auth_by:"password"}}, the type is reset to WAIT and
     * AuthService.login gets the same parcel. Any other parcel, such as one without created_at, is
     * logged as timestamp, ;rg;, its message and ;, and ends in n_2.h.
     */
    private f2.c loginAfterRegistration(RxParcel parcel){
        if(parcel.type == RxParcel.Type.SUCCESS){
            Log.d(TAG, "frm: logging in on auth server");
            Form frm = parcel.gettMeta("frm");
            JSON data = JSONBuilder.object()
                .v("password", frm.getValue("password"))
                .v("email", frm.getValue("email"))
                .v("auth_by", "password")
                .build();

            parcel.setMeta("request", JSONBuilder.object().v("user", data).build());
            parcel.type = RxParcel.Type.WAIT;
            return Registry.getInstance().resolve(AuthService.class).login(parcel);
        } else {
            String nowTime = DateHelper.format(new Date(), "yyyyMMddHHmmss");
            String logStr = nowTime + ";rg;";

            Registry.getInstance().resolve(LogService.class).send(
                new RxParcel(logStr + parcel.message + ";")
            );
        }

        return n_2.h;
    }

    /**
     * Static wrapper around AuthService.checkLogin, reached through checkLoginStatus.
     */
    private static f2.c checkLoginOnServer(RxParcel parcel) {
        return Registry.getInstance().resolve(AuthService.class).checkLogin(parcel);
    }

    /**
     * The password is stored under the userPassword key only when the frm meta and its password
     * value are present. UserService's registration check runs and is returned in every case.
     */
    private f2.c savePasswordLocally(RxParcel parcel) {
        Form frm = parcel.gettMeta("frm");

        if (frm != null && (frm.getValue("password") != null)) {
            Log.d(TAG, "save password locally");
            PasswordStorageService passwordStorageService = Registry.getInstance().resolve(PasswordStorageService.class);
            passwordStorageService.setData(GGConstants.KeyTypes.userPassword.key, frm.getValue("password"));
        }

        return Registry.getInstance().resolve(UserService.class).doRegistrationCheck(parcel);
    }

    /**
     * Ignores the parcel and uses the btn field to clear the busy state before finishing the
     * activity.
     */
    private void checksFinished(RxParcel parcel) {
        Log.d(TAG, "checks finished");
        this.btn.setBusy(false);
        RegistrationController.this.finish();
    }
}
