/*
 * Renders one radio option as a row with its title on the left and a check icon on the right. A
 * click clears the checked flag on every radio field in the form that shares this field's name. It
 * then marks this field checked and stores its "option" property as the group's form value, so
 * several such views form one exclusive group. applyField switches the icon between filled and
 * empty from that flag when the value changed, and the error hooks only restyle the icon.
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

public class RadioboxCheckFieldView extends FieldView {

  /**
   * Icon glyph strings are resolved once per view; applyField switches the icon text between them.
   */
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

  public static void styleIcon(YLayout self) {
    self.setWidth(LayoutUtils.dp(30));
    self.setHeight(LayoutUtils.dp(30));
    self.setMargin(YogaEdge.LEFT, LayoutUtils.dp(100));
    self.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
  }

  public RadioboxCheckFieldView(Field field, Context context) {
    super(field, context);

    this.white = new YLayout(context);
    this.white.applyStyles("form.fieldBar");
    appendChild(this.white);
    this.white.configure(RadioboxCheckFieldView::styleRow);

    this.text = new YTextView(context);
    this.text.applyStyles("label.form.caption");
    this.text.setFlex(1.0f);
    this.white.appendChild(this.text);

    this.icon = new YTextView(context);
    this.icon.applyStyles("label.icon.form.checkbox_icon");
    this.icon.configure(RadioboxCheckFieldView::styleIcon);
    this.white.appendChild(this.icon);

    // Clicks anywhere on the view's root button reach onIconClick, not only clicks on the icon.
    // The subscriber is added to disposables along with the view's other subscriptions.
    ClickSubscriber subscriber = new ClickSubscriber((v) -> onIconClick((Button) v), ClickEvents.errorHandler, ClickEvents.completeAction);
    ((Button) this.view).onClick().subscribe(subscriber);
    disposables.add(subscriber);
  }

  public void onIconClick(Button v) {
    Log.d("frm:", "click!");
    this.hideKeyboard();

    Field current = getField();
    Form form = current.getForm();

    // Without a form, a click changes nothing beyond hiding the keyboard.
    if (form != null) {
      // Resets the icon from any error style before the selection changes.
      icon.applyStyles("label.icon.form.checkbox_icon");

      for (Field f : form.getFields()) {
        // Group membership is decided by equal names; Objects.equals also handles null names.
        if (Objects.equals(f.name, current.name)) {
          if (f instanceof RadioboxField) {
            ((RadioboxField) f).checked = false;
          }
        }
      }
      ((RadioboxField) current).checked = true;
      // After the group is cleared, this field is set checked. Clicking again keeps it selected
      // rather than toggling. A missing option property stores an empty value.
      String option = current.properties.get("option");

      if (option == null) {
        option = "";
      }
      form.setValue(current.name, option);
    }

  }

  @Override
  public void applyField(boolean didChangeStyle, boolean didChangeValue) {
    super.applyField(didChangeStyle, didChangeValue);
    Field field = getField();

    if (field != null) {
      this.text.setText(field.getNiceTitle());
      this.text.isDirty();

      // The icon changes only on value updates, while the title text is refreshed on every call.
      if (didChangeValue) {
        RadioboxField radio = (RadioboxField) field;
        if (radio.checked) {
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
