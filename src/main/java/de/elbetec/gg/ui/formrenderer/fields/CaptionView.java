/*
 * Section header row in a form: a title and, below it, an optional subtitle on a transparent
 * background. Both are filled from the field when applyField is called with _value true.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class CaptionView extends FieldView {
  private YTextView captionLbl;
  private YTextView subheader;
  public CaptionView(Field _field, Context _context) {
    super(_field, _context);
    // Makes the backing Button fully transparent.
    this.view.setBackgroundColor(0x00000000);

    this.setPadding(YogaEdge.TOP, LayoutUtils.dp(27));
    this.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
    this.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(16));

    this.captionLbl = new YTextView(_context);
    this.captionLbl.applyStyles("label.form.header");
    this.appendChild(captionLbl);

    this.subheader = new YTextView(_context);
    this.subheader.applyStyles("label.form.subheader");
    this.subheader.setMargin(YogaEdge.TOP, LayoutUtils.dp(5));

    this.appendChild(subheader);
  }

  @Override
  public void applyField(boolean _error, boolean _value) {
    super.applyField(_error, _value);
    Field _field = this.getField();

    if (_field != null && _value) {
      if (_field.getNiceTitle() != null && !_field.getNiceTitle().equals("")) {
        this.captionLbl.setText(_field.getNiceTitle());
        this.captionLbl.dirty();
      } else {
        // With no title, the header shrinks to 10dp top and bottom padding and the title label is
        // hidden, leaving only the subtitle if there is one.
        this.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));
        this.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        this.captionLbl.setDisplay(YogaDisplay.NONE);
      }

      // Emptiness is judged on the raw subtitle, but the text shown comes from getNiceSubTitle.
      if (_field.subtitle == null || _field.subtitle.equals("")) {
        this.subheader.setDisplay(YogaDisplay.NONE);
      } else {
        this.subheader.setDisplay(YogaDisplay.FLEX);
        this.subheader.setText(_field.getNiceSubTitle());
        this.subheader.dirty();
      }
    }
  }
}
