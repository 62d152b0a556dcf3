/*
 * Error line shown under a form field: a padded row holding one styled label, hidden until a
 * caller sets its display to FLEX.
 */
package de.elbetec.gg.ui.formrenderer;

import android.content.Context;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ErrorView extends YLayout {

  private YTextView label;

  public ErrorView(Context _context) {
    super(_context);
    this.setDisplay(YogaDisplay.NONE);

    this.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));

    this.setPadding(YogaEdge.TOP, LayoutUtils.dp(3));
    this.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));

    this.label = new YTextView(_context);
    this.label.applyStyles("label.form.error");
    appendChild(label);
  }

  public String getText() {
    return label.getTextView().getText().toString();
  }

  public void setText(String _text) {
    label.setText(_text);
    // dirty() flags the label for re-layout, since a new string can change its measured height.
    label.dirty();
  }

}
