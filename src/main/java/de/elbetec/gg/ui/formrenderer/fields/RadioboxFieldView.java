/*
 * Renders one radio option like the check variant, but as a toggle: clicking an option that is
 * already selected deselects it and clears the group value. The group is every radio field in the
 * form with the same name. A click clears their checked flags, then stores this field's "option"
 * property as the form value, or stores an empty string when the value already equals that option.
 * applyField shows the filled icon when the checked flag is set or the field's value equals its
 * option.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.fields.RadioboxField;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import functions.ClickEvents;

import observers.ClickSubscriber;

import java.util.Objects;

public class RadioboxFieldView extends FieldView {

  private String iconChecked = CommonUtils.toIcon("icon_check_circle_filled");
  private String iconUnchecked = CommonUtils.toIcon("icon_circle_empty");

  private final YTextView icon;
  private final YTextView text;
  private YLayout white;

  public static void styleRow(YLayout self) {
    self.setFlexDirection(YogaFlexDirection.ROW);
    self.setAlignItems(YogaAlign.CENTER);
    self.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
    self.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
  }

  public RadioboxFieldView(Field field, Context context) {
    super(field, context);

    this.white = new YLayout(context);
    this.white.applyStyles("form.fieldBar");
    appendChild(this.white);
    this.white.configure(RadioboxFieldView::styleRow);

    this.text = new YTextView(context);
    this.text.applyStyles("label.form.caption");
    this.text.setFlex(1.0f);
    this.white.appendChild(this.text);

    this.icon = new YTextView(context);
    this.icon.applyStyles("label.icon.form.checkbox_icon");
    this.icon.configure(RadioboxFieldView::styleIcon);
    this.white.appendChild(this.icon);

    ClickSubscriber subscriber = new ClickSubscriber((v) -> onIconClick((Button) v), ClickEvents.errorHandler, ClickEvents.completeAction);
    ((Button) this.view).onClick().subscribe(subscriber);
    disposables.add(subscriber);
  }

  /**
   * The icon aligns to the end of the cross axis, with a slight negative left margin.
   */
  public static void styleIcon(YLayout self) {
    self.setWidth(LayoutUtils.dp(30));
    self.setHeight(LayoutUtils.dp(30));
    self.setMargin(YogaEdge.LEFT, LayoutUtils.dp(-5));
    self.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
    self.setAlignSelf(YogaAlign.FLEX_END);
  }

  public void onIconClick(Button v) {
    Log.d("frm:", "click!");
    this.hideKeyboard();

    Field current = getField();
    Form form = current.getForm();

    if (form != null) {
      icon.applyStyles("label.icon.form.checkbox_icon");

      for (Field f : form.getFields()) {
        if (Objects.equals(f.name, current.name)) {
          if (f instanceof RadioboxField) {
            ((RadioboxField) f).checked = false;
          }
        }
      }
      // The value is read before any decision; a null value is treated as nothing selected.
      String value = form.getValue(current.name);
      String option = "";

      if (value != null) {
        // Example with option "a": a stored value of "a" becomes "" and this field is unchecked,
        // while "b" or null becomes "a" and checked. When option is null, the equals check fails,
        // so the field is checked with value "" on every click.
        if (form.getValue(current.name).equals(current.properties.get("option"))) {
          ((RadioboxField) current).checked = false;
          form.setValue(current.name, "");
        }
        else {
          ((RadioboxField) current).checked = true;
          option = current.properties.get("option");

          if (option == null) {
            option = "";
          }
          form.setValue(current.name, option);
        }
      }
      else {
        ((RadioboxField) current).checked = true;
        option = current.properties.get("option");

        if (option == null) {
          option = "";
        }
        form.setValue(current.name, option);
      }
    }

  }

  @Override
  public void applyField(boolean didChangeStyle, boolean didChangeValue) {
    super.applyField(didChangeStyle, didChangeValue);
    Field field = getField();

    if (field != null) {
      this.text.setText(field.getNiceTitle());
      this.text.isDirty();

      if (didChangeValue) {
        RadioboxField radio = (RadioboxField) field;
        // && binds tighter than ||, so the icon is filled when the flag is set, or when a non-null
        // option equals the value. A value set from elsewhere therefore shows as selected even
        // while the flag is false.
        if (radio.checked || field.properties.get("option") != null
                && field.properties.get("option").equals(field.value)) {
          this.icon.setText(iconChecked);
        }
        else {
          this.icon.setText(iconUnchecked);
        }
      }


      this.white.applyToChildren();
    }
  }

  @Override
  public void clearErrrors() {
    icon.applyStyles("label.icon.form.checkbox_icon");
  }

  @Override
  public void setError(String message) {
    // The error state only switches the icon style; the message itself is not displayed.
    icon.applyStyles("label.icon.form.checkbox_icon.error");
  }
}
