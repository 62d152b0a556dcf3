/*
 * Base view for one form field, plus the factory that picks its subclass from the field's type
 * string. For every listed type, create fills the view right away with applyField(false, true);
 * any other type, including "placeholder", gets a plain FieldView that is left unfilled. The field
 * is held only weakly, so methods that read it go through getField and check for null. Errors
 * appear in an optional ErrorView child that exists only after createErrorBlock; applyField,
 * setError and clearErrrors show or hide nothing without it.
 */
package de.elbetec.gg.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.ui.formrenderer.fields.CaptionView;
import de.elbetec.gg.ui.formrenderer.fields.CaptionWithInfoView;
import de.elbetec.gg.ui.formrenderer.fields.CheckBoxAgreeView;
import de.elbetec.gg.ui.formrenderer.fields.CheckboxFieldView;
import de.elbetec.gg.ui.formrenderer.fields.ColorpickerFieldView;
import de.elbetec.gg.ui.formrenderer.fields.DatepickerFieldView;
import de.elbetec.gg.ui.formrenderer.fields.MulticheckboxFieldView;
import de.elbetec.gg.ui.formrenderer.fields.MultiselectFieldView;
import de.elbetec.gg.ui.formrenderer.fields.RadioboxCheckFieldView;
import de.elbetec.gg.ui.formrenderer.fields.RadioboxFieldView;
import de.elbetec.gg.ui.formrenderer.fields.StringView;
import de.elbetec.gg.ui.formrenderer.fields.TextView;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.LayoutRenderer;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;

import disposal.ChildFinder;

import java.lang.ref.WeakReference;

public class FieldView extends YLayout implements LayoutRenderer.CanMarkErrors {

  protected static final String TAG = "frm:";
  /**
   * Weak, so this view does not keep the field alive; something else must hold it, or getField
   * starts returning null.
   */
  private WeakReference<Field> field;
  protected ErrorView errorView;
  /**
   * Subscriptions that subclasses make, such as click listeners, are added here.
   */
  protected ChildFinder disposables = new ChildFinder();

  public FieldView(Field _field, Context _context) {
    // The backing native view is a Button, which CheckBoxAgreeView casts view to when it
    // subscribes to clicks on the whole row.
    super(new Button(_context));
    setField(_field);

    // placeholders get no bottom margin
    if (_field.type.equals("placeholder")) return;

    this.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(2));
  }

  public static FieldView create(Field _field, Context _context) {
    FieldView view;
    // Switching on a String throws NullPointerException when the type is null.
    switch (_field.type) {
      case "string":
        view = new StringView(_field, _context);
        view.applyField(false, true);
        break;
      case "text":
        view = new TextView(_field, _context);
        view.applyField(false, true);
        break;
      case "radiobox":
        // Only the exact value "check" selects the check variant; a missing or different variant
        // falls back to the plain radiobox.
        Object _variant = _field.properties.get("variant");
        if ("check".equals(_variant)) {
          Log.d(TAG, "radiobox variant with check: " + _field.name);
          view = new RadioboxCheckFieldView(_field, _context);
        } else {
          Log.d(TAG, "radiobox variant without check: " + _field.name);
          view = new RadioboxFieldView(_field, _context);
        }
        view.applyField(false, true);
        break;
      case "checkbox":
        view = new CheckboxFieldView(_field, _context);
        view.applyField(false, true);
        break;
      case "multicheckbox":
        view = new MulticheckboxFieldView(_field, _context);
        view.applyField(false, true);
        break;
      case "multiselect":
        view = new MultiselectFieldView(_field, _context);
        view.applyField(false, true);
        break;
      case "datepicker":
        view = new DatepickerFieldView(_field, _context);
        view.applyField(false, true);
        break;
      case "colorpicker":
        view = new ColorpickerFieldView(_field, _context);
        view.applyField(false, true);
        break;
      case "caption":
        view = new CaptionView(_field, _context);
        view.applyField(false, true);
        break;
      case "captionwithinfo":
        view = new CaptionWithInfoView(_field, _context);
        view.applyField(false, true);
        break;
      case "checkboxAgree":
        view = new CheckBoxAgreeView(_field, _context);
        view.applyField(false, true);
        break;
      default:
        // Unlisted types, such as "placeholder", get a bare view with no content and no applyField
        // call.
        view = new FieldView(_field, _context);
        break;
    }
    return view;
  }

  /**
   * _error asks for the error line to be refreshed; _value is not read here and is used by
   * subclasses to refill their content. A disabled field is hidden outright with display NONE.
   */
  public void applyField(boolean _error, boolean _value) {
    Field _field = this.getField();
    if (_field != null) {
      if (_field.disabled) this.setDisplay(YogaDisplay.NONE);
      else this.setDisplay(YogaDisplay.FLEX);
      // errorView exists only where createErrorBlock ran; fields without one show no error.
      if (!_field.noValue && _error && this.errorView != null) {
        // A valid field hides the line, so a call with _error true also clears a stale error.
        if (!_field.isValid()) {
          // Only the first error is shown.
          String obj = _field.errors.get(0);
          this.errorView.setText(obj);
          this.errorView.setDisplay(YogaDisplay.FLEX);
        } else this.errorView.setDisplay(YogaDisplay.NONE);
      }
    } else Log.e(TAG, "no field!!");
  }

  @Override
  public void clearErrrors() {
    if (this.errorView != null ) {
      this.errorView.setDisplay(YogaDisplay.NONE);
    }
  }

  /**
   * Without it, applyField and setError show no error.
   */
  public void createErrorBlock(Context _context) {
    this.errorView = new ErrorView(_context);
    this.errorView.setDisplay(YogaDisplay.NONE);
    // Appended after the children that exist at call time, so it sits below them.
    this.appendChild(this.errorView);
  }

  public Field getField() {
    return (this.field != null ? this.field.get() : null);
  }

  @Override
  public void markErrors() {
    // Unlike applyField, this shows getFirstNiceError rather than the raw first entry of errors,
    // and it does not look at disabled or noValue.
    Field _field = getField();
    if (_field != null) {
      if (_field.isValid()) {
        this.clearErrrors();
      } else {
        this.setError(_field.getFirstNiceError());
      }
    }
  }

  /**
   * Nothing happens without an ErrorView.
   */
  public void setError(String _error) {
    if (this.errorView != null) {
      this.errorView.setDisplay(YogaDisplay.FLEX);
      this.errorView.setText(_error);
    }
  }

  public void setField(Field _field) {
    field = new WeakReference<Field>(_field);
  }
}
