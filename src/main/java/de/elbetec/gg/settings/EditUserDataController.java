/*
 * Shows a form for editing the stored user's name or email address, picked by the form_type intent
 * extra, and sends the changes to the server. onCreate loads the matching form asset and fills it
 * from the last stored user through showUserData, which also keeps the original values. It then
 * watches field changes so that updateEditButtonStyle enables saving only when something differs
 * and passes its checks. A save click runs through onSaveClicked, attachUser, updateUserData and
 * handleUpdateResponse. On success, saveUserFromForm copies the form into the stored user and
 * onUpdateFinished closes the screen.
 */
package de.elbetec.gg.settings;

import android.os.Bundle;
import android.util.Log;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AuthService;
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

import f2.b_2;
import f2.c;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import n2.k_2;
import n2.m_2;
import n2.n_2;

public class EditUserDataController extends RootController {
  /**
   * Names the form asset to load. updateEditButtonStyle only handles edit_user_data and
   * edit_user_email, so with any other value hasChanged stays false and the button stays disabled.
   */
  public String form_type = "";
  private Form         frm;
  private GreenButton  edit_btn;
  private YLayout      fieldsContainer;
  private YLayout      spacer;

  // Store field values to compare with
  private String    originalFirstName = "";
  private String    originalLastName = "";
  private String    originalEmail = "";

  private final static String TAG = "eudc:";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    form_type = getIntent().getStringExtra("form_type");
    // A missing or empty form_type closes the activity at once, since no form asset path can be
    // built from it.
    if (form_type == null || form_type.equals("")) {
      finish();
      return;
    }

    ScrollViewWithPanel content = new ScrollViewWithPanel(this);
    navigator.content.appendChild(content);
    fieldsContainer = new YLayout(this);
    content.panel.appendChild(fieldsContainer);

    // Load form
    String formXML = Filesystem.getAssetContent(this, "forms/" + form_type + ".xml");
    // The XML comes from assets/forms/<form_type>.xml, so edit_user_email loads
    // forms/edit_user_email.xml.
    frm = new Form(formXML);
    frm.layoutRenderer = new GGFormRenderer();
    // The same renderer instance is used later by markErrors, clearErrors and applyFields.
    frm.layoutRenderer.setRootView(content);

    // Render form fields
    List<YLayout> layout_fields = frm.render(this);
    for (YLayout f : layout_fields) {
      fieldsContainer.appendChild(f);
    }

    // Fills the fields asynchronously. Until showUserData runs, the original values stay empty
    // strings, so any typed input counts as a change.
    Registry.getInstance().resolve(UserService.class).getLastUser()
        .i(e2.c.a())
        .l(new m2.c<>(
            (User usr) -> showUserData(usr),
            k2.b_2.e,
            k2.b_2.c
        ));

    // Spacer before button
    spacer = new YLayout(this);
    content.panel.appendChild(spacer);
    // The spacer has a 45 dp minimum height and can grow or shrink with the panel's free space.
    spacer.configure(EditUserDataController::styleFieldsLayout);

    // Button
    YLayout btn_container = new ButtonGroup();
    content.panel.appendChild(btn_container);
    edit_btn = new GreenButton(this, "button.gray");  // Initially gray (disabled state)
    edit_btn.setCaption(CommonUtils.i18n("save"));
    edit_btn.setDisabled();  // Make sure it's disabled initially
    btn_container.appendChild(edit_btn);

    // Setup field change observer to update button state
    m2.c sub_changedFields = new m_2<>(
        frm.changedFieldsObservable.i(e2.c.a()),
        this::onFieldChanged,
        k2.b_2.d
    ).j();
    // Each field change calls onFieldChanged. The subscription is added to disposables alongside
    // the save subscription.
    disposables.add(sub_changedFields);

    // A click goes to onSaveClicked, which returns n_2.h when the form is invalid. attachUser then
    // pairs the parcel with the last stored user, sendUserUpdate posts it, and the outcome goes to
    // sub_btn_save.
    b_2 saveClicks = edit_btn.onClickWithBusyCheck()
        .i(e2.c.a())
        .c(this::onSaveClicked)
        .r(Registry.getInstance().resolve(UserService.class).getLastUser(), EditUserDataController::attachUser)
        .i(t2.e_2.b)
        .c(this::sendUserUpdate)
        .i(e2.c.a());
    // A result clears the busy state and finishes the activity. Errors are only logged.
    m2.c<RxParcel> sub_btn_save = new m2.c<>(
        this::onUpdateFinished,
        EditUserDataController::logUpdateError,
        EditUserDataController::doNothing
    );
    saveClicks.l(sub_btn_save);

    disposables.add(sub_btn_save);
  }

  private boolean isValidEmail(String email) {
    Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
    return emailPattern.matcher(email).matches();
  }

  private static void styleFieldsLayout(YLayout fieldsLayout) {
    fieldsLayout.setMinHeight(LayoutUtils.dp(45));
    fieldsLayout.setFlexGrow(1.f);
    fieldsLayout.setFlexShrink(1.f);
  }

  /**
   * Updates button style based on field values change
   */
  private void updateEditButtonStyle() {
    // These defaults are kept for any form_type other than the two handled below.
    boolean hasChanged = false;
    boolean isValid = true;
    boolean allEmpty = true;
    
    if ("edit_user_data".equals(form_type)) {
      // For user data form - check name fields
      String currentFirstName = frm.getValue("first_name");
      String currentLastName = frm.getValue("last_name");

      // Either name being empty counts as empty, so both names are needed. A filled first name
      // with an empty last name keeps the button gray.
      allEmpty = currentFirstName.isEmpty() || currentLastName.isEmpty();
      
      // Check if values have changed from originals
      hasChanged = !currentFirstName.equals(originalFirstName) || !currentLastName.equals(originalLastName);

      isValid = true;
    } else if ("edit_user_email".equals(form_type)) {
      // For email form - check email field
      String currentEmail = frm.getValue("email");
      
      allEmpty = currentEmail.isEmpty();
      hasChanged = !currentEmail.equals(originalEmail);

      // Only the email form checks the format. An empty string also fails isValidEmail.
      isValid = isValidEmail(currentEmail);
    }

    // Update button state based on validation, changes, and necessary fields are not empty
    if (hasChanged && isValid && !allEmpty) {
      edit_btn.applyStyles("button.green");
      edit_btn.setEnabled();
    } else {
      edit_btn.applyStyles("button.gray");
      edit_btn.setDisabled();
    }
  }

  // This is called when a form field changes - updates button style
  private void onFieldChanged(Field changedField) {
    // The changed field is not used; the whole form is re-checked on every change.
    updateEditButtonStyle();
  }

  /**
   * On an invalid form the errors are marked and the button's busy state is cleared so it can be
   * pressed again. n_2.h is returned instead of a parcel.
   */
  private c onSaveClicked(YButton btn) {
    frm.validate();
    if (!frm.isValid()) {
      frm.layoutRenderer.markErrors();
      btn.setBusy(false);
      return n_2.h;
    }
    // The parcel carries the button under "btn", which onUpdateFinished reads back, and the form
    // under "frm".
    frm.layoutRenderer.clearErrors();
    
    // The form is valid, proceed with saving
    return b_2.g(new RxParcel("update", RxParcel.Type.WAIT).setMeta("btn", btn).setMeta("frm", frm));
  }

  /**
   * Stores the user under "user", the key updateUserData reads.
   */
  private static RxParcel attachUser(RxParcel par, User usr) {
    par.setMeta("user", usr);
    return par;
  }

  private c sendUserUpdate(RxParcel par) {
    return updateUserData(par);
  }

  private static void logUpdateError(Throwable throwable) {
    Log.e(TAG, "something went wrong while updating the user: " + throwable.getLocalizedMessage());
  }

  private static void doNothing() {}

  /**
   * An ERROR parcel shows its message and clears the busy state. Otherwise the "json" meta decides
   * between success and a server-side failure.
   */
  private c handleUpdateResponse(RxParcel par) {
    if (par.type == RxParcel.Type.ERROR) {
      Log.d(TAG, "error in server response, display it");
      edit_btn.setBusy(false);
      navigator.showPopUp(new PopUp(PopUp.Type.alert,  CommonUtils.i18n("error"), par.message));
      return n_2.h;
    } else {
      JSON root = par.gettMeta("json");
      // Only a status of exactly "success" saves locally. A k_2 built from the last stored user
      // applies saveUserFromForm, which returns the same parcel.
      if (root.q("status").stringValue() != null && root.q("status").stringValue().equals("success")) {

        return new k_2<>(
            Registry.getInstance()
                .resolve(UserService.class)
                .getLastUser(),
            (User user) -> saveUserFromForm(par, user),
            1);

      } else {
        Log.d(TAG, "status is not success");
        edit_btn.setBusy(false);

        String errorMessage = "server response is wrong";
        // If the first email error is "has already been taken", a German message about the address
        // being in use is shown. Any other failure shows the generic text.
        if (!root.q("errors").q("email").array().isEmpty()
            && root.q("errors").q("email").array().get(0).toString().equals("has already been taken")) {
          errorMessage = "Die angegebene E-Mail Adresse ist bereits vergeben.";
        }

        navigator.showPopUp(new PopUp(PopUp.Type.alert, CommonUtils.i18n("error"), errorMessage));
        return n_2.h;
      }
    }
  }

  // Copies the non-empty form values into the stored user and saves it
  public RxParcel saveUserFromForm(RxParcel par, User usr) {
    // Follows the same empty-means-keep rule as updateUserData, so the saved user matches what was
    // sent. With the first name empty, only the last name and email are overwritten.
    if (!frm.getValue("first_name").equals("")) {
      usr.first_name = frm.getValue("first_name");
    }
    if (!frm.getValue("last_name").equals("")) {
      usr.last_name = frm.getValue("last_name");
    }
    if (!frm.getValue("email").equals("")) {
      usr.email = frm.getValue("email");
    }
    Registry.getInstance().resolve(UserService.class).save(usr);
    return par;
  }

  /**
   * The button comes from the "btn" meta set in onSaveClicked.
   */
  private void onUpdateFinished(RxParcel par) {
    ((GreenButton) par.gettMeta("btn")).setBusy(false);
    finish();
  }

  private void showUserData(User usr) {
    frm.setValue("first_name", usr.first_name);
    frm.setValue("last_name", usr.last_name);
    frm.setValue("email", usr.email);

    // Store original values for comparison in updateEditButtonStyle
    originalFirstName = usr.first_name;
    originalLastName = usr.last_name;
    originalEmail = usr.email;
    
    frm.layoutRenderer.applyFields(false, true);
  }


  /**
   * Each field starts from the stored user and is replaced by any non-empty form value. The
   * request therefore carries first name, last name and email on both forms.
   */
  private b_2 updateUserData(RxParcel par) {
    User usr = par.gettMeta("user");

    String firstName = usr.first_name;
    String lastName = usr.last_name;
    String email = usr.email;

    if (!frm.getValue("first_name").equals("")) {
      firstName = frm.getValue("first_name");
    }
    if (!frm.getValue("last_name").equals("")) {
      lastName = frm.getValue("last_name");
    }
    if (!frm.getValue("email").equals("")) {
      email = frm.getValue("email");
    }

    // The password kept by PasswordStorageService under the userPassword key is sent as
    // current_password, and the whole object is nested under "user".
    JSON userInfo = JSONBuilder.object()
        .v("current_password", Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key))
        .v("first_name", firstName)
        .v("last_name", lastName)
        .v("email", email)
        .build();

    par.setMeta("request", JSONBuilder.object()
        .v("user", userInfo)
        .build());
    // The stored access token goes along as "authToken" meta for AuthService.update.
    par.setMeta("authToken", usr.accessToken);
    Log.d(TAG, "parcel for request prepared");

    // Server replies are handed to handleUpdateResponse.
    return Registry.getInstance().resolve(AuthService.class)
        .update(par)
        .i(e2.c.a())
        .c(this::handleUpdateResponse);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Reads the JSON string written by onSaveInstanceState under "frm", sets it as the form
    // values, then re-applies them to the rendered fields.
    JSON root = JSON.parse(savedInstanceState.getString("frm"));
    //noinspection unchecked
    frm.setValues((Map<String, Object>) root.rawValue());
    isRestored = true;
    frm.layoutRenderer.applyFields(false, true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only a non-empty set of values is saved, and a NULL JSON result is skipped.
    if (frm != null && !frm.getValues().isEmpty()) {
      JSON root = new JSON(frm.getValues());
      if (root.type != JSON.Type.NULL) {
        outState.putString("frm", root.toString());
      }
    }
    super.onSaveInstanceState(outState);
  }
}
