/*
 * Agreement checkbox row: a circle icon followed by a label whose title is rendered as HTML with
 * tappable links. Tapping anywhere on the row's backing Button toggles the field between "false"
 * and "true" through the form and swaps the icon. Errors appear only as a restyled icon; no error
 * text is shown.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.LinkMovementMethod;
import de.elbetec.libs.utils.Utils;

import observable.ClickObservable;

import functions.ClickEvents;

import observer.ClickSubscriber;

public class CheckBoxAgreeView extends FieldView {
  private YTextView icon;
  private YTextView textlbl;

  public CheckBoxAgreeView(Field _field, Context _context) {
    super(_field, _context);
    this.view.setBackgroundColor(0x00000000);
    this.setFlexDirection(YogaFlexDirection.ROW);
    this.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(11));
    this.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));

    this.icon = new YTextView(_context);
    this.icon.applyStyles("label.icon.form.checkbox_icon");

    this.icon.setWidth(LayoutUtils.dp(30));
    this.icon.setHeight(LayoutUtils.dp(30));
    // Negative top and left margins pull the 30dp icon 4dp up and 5dp left.
    this.icon.setMargin(YogaEdge.TOP, LayoutUtils.dp(-4));
    this.icon.setMargin(YogaEdge.LEFT, LayoutUtils.dp(-5));
    this.icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));

    this.icon.setText(CommonUtils.toIcon("icon_circle_empty"));
    // Every new view starts the field at "false", whatever value it arrived with.
    this.getField().value = "false";

    this.appendChild(icon);
    // Clicks come from the whole row's Button, not just the icon.
    ClickObservable clicks = ((Button)view).onClick();
    ClickSubscriber subscriber = new ClickSubscriber(
      button -> CheckBoxAgreeView.onAgreeToggleClick(this, (Button) button),
      ClickEvents.ERROR_HANDLER,
      ClickEvents.COMPLETE_ACTION);
    clicks.subscribe(subscriber);
    disposables.add(subscriber);

    this.textlbl = new YTextView(_context);
    this.textlbl.applyStyles("label");
    // Link colour for anchors in the HTML title.
    this.textlbl.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
    this.textlbl.setFlex(1);
    this.appendChild(textlbl);
  }

  public static void onAgreeToggleClick(CheckBoxAgreeView _scope, Button _button) {
    _scope.toggleAgreement(_button);
  }

  private void toggleAgreement(Button e) {
    this.hideKeyboard();
    Field _field = this.getField();
    if (_field != null) {
      // Resetting to the base style also clears any error styling set by setError.
      this.icon.applyStyles("label.icon.form.checkbox_icon");
      // Only an exact "false" switches to "true"; any other value, including "true", switches to
      // "false".
      if (_field.value.equals( "false")) {
        _field.getForm().setValue(_field.name, "true");
        this.icon.setText(CommonUtils.toIcon("icon_check_circle_filled_check"));
      } else {
        _field.getForm().setValue(_field.name, "false");
        this.icon.setText(CommonUtils.toIcon("icon_circle_empty"));
      }
    }
  }

  @Override
  public void applyField(boolean _error, boolean _value) {
    super.applyField(_error, _value);
    Field _field = this.getField();
    if (_field != null && _value) {
      // The title is translated by i18n, then parsed as HTML so that links become spans.
      textlbl.setText(Utils.htmlToSpanned(CommonUtils.i18n(_field.title)));

      String _val = _field.value;
      // A fresh LinkMovementMethod makes the links in the label respond to taps.
      LinkMovementMethod method = LinkMovementMethod.newInstance();
      method.transparent = true;
      textlbl.getTextView().setMovementMethod(method);
      textlbl.dirty();

      // The icon mirrors the stored value: only "true" shows the filled check.
      if (_val.equals("true")) {
        this.icon.setText(CommonUtils.toIcon("icon_check_circle_filled_check"));
      } else {
        this.icon.setText(CommonUtils.toIcon("icon_circle_empty"));
      }
    }
  }

  /**
   * Does not touch errorView; only the icon's style is reset.
   */
  @Override
  public void clearErrrors() {
    this.icon.applyStyles("label.icon.form.checkbox_icon");
  }

  /**
   * The message is ignored; the icon switches to its error style.
   */
  @Override
  public void setError(String _error) {
    this.icon.applyStyles("label.icon.form.checkbox_icon.error");
  }

}
