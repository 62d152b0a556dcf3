/*
 * Lets the logged-in user edit the selected_states value, saves the chosen state symbols locally
 * and on the backend, and then reloads holidays. onCreate prefills the form from the user's
 * stateSymbols. It keeps the save button green only while a state is selected and the form is
 * valid. A click flows through validateAndSelect, attachSelectingUser, sendSelectedStates and
 * interpretSelectResponse. reloadHolidays is attached to that result, and onSelectStateResult then
 * shows either a success popup that closes the screen when dismissed or an error popup.
 */
package de.elbetec.gg.settings;

import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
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
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import f2.b_2;
import f2.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import n2.H_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;

public class SelectStatesController extends RootController {

  private static String TAG = "SelectStatesController";
  private Form frm;
  private GreenButton edit_btn;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set up content
    ScrollViewWithPanel content = new ScrollViewWithPanel(this);
    navigator.content.appendChild(content);

    // Load form
    String formXML = Filesystem.getAssetContent(this, "forms/select_states.xml");
    frm = new Form(formXML);

    // Reads lastKnownUser directly, so a user must already be known when this screen opens.
    User loggedInUser = Registry.getInstance().resolve(UserService.class).lastKnownUser;

    // prefill the form with the user's selected states
    String stateInfo = String.join(", ", loggedInUser.stateSymbols);
    // The symbols are joined with ", ", so [A, B] becomes "A, B". sendSelectedStates splits on
    // that same separator.
    frm.setValue("selected_states", stateInfo);

    navigator.titleBar.setTitle(frm.getTranslatedName());

    frm.layoutRenderer = new GGFormRenderer();
    frm.layoutRenderer.setRootView(content);

    // Render form fields
    content.panel.appendChild(frm.render(this));

    YLayout spacer = new YLayout();
    content.panel.appendChild(spacer);

    // Gives the spacer a 45 dp minimum height and flex 1.
    styleFieldsLayout(spacer);

    // Edit button
    ButtonGroup btn_container = new ButtonGroup();
    btn_container.setPadding(YogaEdge.TOP, LayoutUtils.dp(8));
    btn_container.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(8));
    // The button group is appended to navigator.content, not to the scroll panel that holds the
    // form.
    navigator.content.appendChild(btn_container);

    // Starts green and enabled; updateEditButtonStyle only changes it after a field change or a
    // click.
    edit_btn = new GreenButton(this, "button.green");
    edit_btn.setCaption(CommonUtils.i18n("save"));
    btn_container.appendChild(edit_btn);

    // Setup field change observer to update button state
    m2.c sub_changedFields = new m_2<>(
        frm.changedFieldsObservable.i(e2.c.a()),
        this::onStateFieldChanged,
        k2.b_2.d
    ).j();
    disposables.add(sub_changedFields);

    // Each click first re-checks the button style via onButtonStateChanged. validateAndSelect then
    // builds the parcel, and attachSelectingUser adds a user from UserService's subject, paired
    // with a predicate that ignores the user and checks isLoggedIn. sendSelectedStates then posts
    // it.
    b_2 onEditButtonClicked = new m_2<>(edit_btn.onClickWithBusyCheck(), this::onButtonStateChanged, k2.b_2.d)

        // map to request
        .c(this::validateAndSelect)
        .r(new H_2<>(new p_2<>(Registry.getInstance().resolve(UserService.class).getSubject(), // attach usr
            usr -> Registry.getInstance().resolve(UserService.class).isLoggedIn(), 0)),
            SelectStatesController::attachSelectingUser)
        .i(t2.e_2.b)

        // send usr update to backend
        .c(SelectStatesController::sendSelectedStates)
        .b(2L, TimeUnit.SECONDS);

    // reload the holidays once the selection was sent
    b_2 selectStatesResult = new m_2<>(onEditButtonClicked, SelectStatesController::reloadHolidays, k2.b_2.d)
        .b(3L, TimeUnit.SECONDS)
        .i(e2.c.a());

    m2.c<RxParcel> sub_edit = new m2.c<>(
        this::onSelectStateResult, // update ui on success and error
        SelectStatesController::ignoreError,
        SelectStatesController::doNothing
    );
    selectStatesResult.l(sub_edit);

    disposables.add(sub_edit);

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (frm != null && !frm.getValues().isEmpty()) {
      JSON root = new JSON(frm.getValues());
      if (root.type != JSON.Type.NULL) {
        outState.putString("frm", root.toString());
      }
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // A missing, empty or NULL saved entry is ignored, and the values prefilled in onCreate are
    // kept.
    String saved = savedInstanceState.getString("frm");
    if (saved != null && !saved.isEmpty()) {
      JSON root = JSON.parse(saved);
      if (root.type != JSON.Type.NULL) {
        frm.setValues((Map<String, Object>) root.rawValue());
        isRestored = true;
        frm.layoutRenderer.applyFields(false, true);
      }
    }
  }

  private static void ignoreError(Throwable ignored) {
  }

  private static void doNothing() {
  }

  private void onStateFieldChanged(Field field) {
    Log.d(TAG, "Field " + field.name + " changed its value to " + field.value);
    updateEditButtonStyle();
  }

  private void onButtonStateChanged(YButton btn) {
    updateEditButtonStyle();
  }

  /**
   * Blank or whitespace-only values count as no selection: "  " returns false.
   */
  private boolean isAnyStateSelected() {
    String selectedStates = frm.getValue("selected_states");
    return selectedStates != null && !selectedStates.trim().isEmpty();
  }

  /**
   * Rejects the click when nothing is selected even if the form itself validates. It marks errors
   * and clears the busy state so the button can be used again.
   */
  private c validateAndSelect(YButton btn) {
    frm.validate();

    if (!isAnyStateSelected() || !frm.isValid()) {
      frm.layoutRenderer.markErrors();
      btn.setBusy(false);
      return n_2.h;
    } else {
      frm.layoutRenderer.clearErrors();

      Log.d(TAG, "selected: " + frm.getValue("selected_states"));
      return b_2.g(new RxParcel("select_states")
          .setMeta("btn", btn)
          .setMeta("frm", frm));
    }
  }

  private static RxParcel attachSelectingUser(RxParcel par, User user) {
    par.setMeta("usr", user);
    return par;
  }

  /**
   * Splits on exactly ", ": "A, B" gives [A, B], while "A,B" stays one symbol. The local user is
   * updated and saved before the request is sent, so it holds the new symbols whatever the backend
   * answers.
   */
  private static c sendSelectedStates(RxParcel par) {

    User selectingUser = par.gettMeta("usr");
    Form form = par.gettMeta("frm");

    String newSelectedStates = form.getValue("selected_states");

    ArrayList<String> stateSymbols = new ArrayList(Arrays.asList(newSelectedStates.split(", ")));

    if (selectingUser != null) {
      selectingUser.stateSymbols = stateSymbols;
      Registry.getInstance().resolve(UserService.class).save(selectingUser);
    }

    // The request body is a single state_symbols array.
    par.setMeta("request", JSONBuilder.object()
        .v("state_symbols", stateSymbols)
        .build());

    return Registry.getInstance().resolve(BackendService.class).selectState(par)
        .c(SelectStatesController::interpretSelectResponse);
  }

  /**
   * Only code 204 counts as success. Any other or missing code, 200 included, marks the parcel
   * ERROR.
   */
  private static c interpretSelectResponse(RxParcel par) {
    Integer status = par.gettMeta("code");

    // when 204 is returned the response was received but the body is empty
    // so -> success
    if (status != null && status == 204) {
      par.type = RxParcel.Type.SUCCESS;
    } else {
      par.type = RxParcel.Type.ERROR;
    }
    return b_2.g(par);
  }

  private static void reloadHolidays(RxParcel par) {
    Registry.getInstance().resolve(HolidayService.class).loadFromServer();
  }

  /**
   * On success the activity finishes when the popup's subject emits a click. On error the parcel's
   * message is shown and the busy state cleared.
   */
  private void onSelectStateResult(RxParcel par) {
    if (par.type == RxParcel.Type.SUCCESS) {
      PopUp pu = PopUp.alert("", CommonUtils.i18n("select_states_success"));
      navigator.showPopUp(pu);
      b_2 popupClicked = pu.subject;
      popupClicked.l(new m2.c<>(this::onAlertDismissed, k2.b_2.e, k2.b_2.c));
    } else {
      PopUp pu = PopUp.alert( CommonUtils.i18n("error"),  par.message);
      navigator.showPopUp(pu);
      edit_btn.setBusy(false);
    }
  }

  private void onAlertDismissed(PopUp.ClickType clicked) {
    finish();
  }


  /**
   * Updates button style based on field values change
   */
  private void updateEditButtonStyle() {
    // Enabled only when a non-blank selection exists and the form validates.
    boolean selectedStatesEmpty = !isAnyStateSelected();
    boolean isValid = frm.isValid();

    // Update button state based on validation and whether any state is selected
    if (!selectedStatesEmpty && isValid) {
      edit_btn.applyStyles("button.green");
      edit_btn.setEnabled();
    } else {
      edit_btn.applyStyles("button.gray");
      edit_btn.setDisabled();
    }
  }

  /**
   * Flex 1 lets the spacer take leftover height, with a 45 dp minimum.
   */
  private void styleFieldsLayout(YLayout fieldsLayout) {
    fieldsLayout.setMinHeight(LayoutUtils.dp(45));
    fieldsLayout.setFlex(1.f);
    fieldsLayout.canBeDirty();
  }
}
