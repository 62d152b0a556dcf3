/*
 * Builds a FieldView for each form field for the shared layout renderer and records each one in
 * the inherited renderedLayouts list. applyFields later walks that list to refresh every recorded
 * field view, then asks the root layout to re-apply its children.
 */
package de.elbetec.gg.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.LayoutRenderer;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

public class GGFormRenderer extends LayoutRenderer {
  private static final String TAG = "GGFormRenderer:";

  @Override
  public void applyFields(boolean _error, boolean _value) {
    for (YLayout _l : renderedLayouts) {
      if (_l instanceof FieldView) ((FieldView)_l).applyField(_error, _value);
    }
    // The root may already be gone; in that case only the field views are refreshed.
    YLayout _rootView = rootView.get();
    if (_rootView != null) _rootView.applyToChildren();
  }

  @Override
  public YLayout createFormLayouts(Form _form, Context _context) {
    YLayout formView = new YLayout(_context);
    formView.setWidthPercent(100);
    if (_form.getFields().size() != 0)
      for (Field _f : _form.getFields()) {
        FieldView _fv = FieldView.create(_f, _context);
        formView.appendChild(_fv);
        renderedLayouts.add(_fv);
      }
    else {
      // An empty form yields a fresh empty layout instead of formView, and no view is recorded.
      Log.d(TAG, "can not create view. fieldset is empty");
      return new YLayout(_context);
    }

    return formView;
  }

  @Override
  public List<YLayout> renderFieldset(Fieldset _fieldset, Context _context) {
    List<YLayout> _layouts = new ArrayList<YLayout>();
    for (Field _f : _fieldset.fields) {
      FieldView _fv = FieldView.create(_f, _context);
      if (_fv != null) {
        _layouts.add(_fv);
        renderedLayouts.add(_fv);
      }
    }
    return _layouts;
  }
}
