/*
 * Section header like CaptionView, with an info icon button at the right end of the title row. The
 * title label takes flex 1, which pushes the icon to the row's end, and a subtitle sits below the
 * row. A click on the icon writes "true" into this field's value through the form, and the click
 * subscription is kept in disposables. applyField fills the title and subtitle the same way
 * CaptionView does.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import observable.ClickObservable;

import functions.ClickEvents;

import observer.ClickSubscriber;

public class CaptionWithInfoView extends FieldView {
  private YTextView captionLbl;
  private YTextView subheader;
  public IconButton icon_btn;

  public CaptionWithInfoView(Field _field, Context _context) {
    super(_field, _context);
    this.view.setBackgroundColor(0x00000000);

    this.setPadding(YogaEdge.TOP, LayoutUtils.dp(27));
    this.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
    this.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(16));

    YLayout row = new YLayout(_context);
    // configureRowLayout sets the row to a horizontal flex direction.
    row.configure(CaptionWithInfoView::configureRowLayout);
    this.appendChild(row);

    this.captionLbl = new YTextView(_context);
    this.captionLbl.applyStyles("label.form.header");
    // Flex 1 lets the title take the remaining width, which keeps the icon at the right.
    this.captionLbl.setFlex(1);
    row.appendChild(captionLbl);

    this.icon_btn = new IconButton(_context, "button.tb_icon");
    icon_btn.setCaption(CommonUtils.toIcon("icon_info"));
    // styleIconLayout aligns the icon to the cross-axis end and gives it a 10dp right margin.
    icon_btn.configure(CaptionWithInfoView::styleIconLayout);
    row.appendChild(icon_btn);

    this.subheader = new YTextView(_context);
    this.subheader.applyStyles("label.form.subheader");
    this.subheader.setMargin(YogaEdge.TOP, LayoutUtils.dp(5));

    this.appendChild(subheader);

    // clicking the info icon sets the field's value to "true"
    ClickObservable clicks = this.icon_btn.onClick();
    ClickSubscriber subscriber = new ClickSubscriber(
      button -> CaptionWithInfoView.onInfoIconClick(this, (YButton) button),
      ClickEvents.ERROR_HANDLER,
      ClickEvents.COMPLETE_ACTION);
    clicks.subscribe(subscriber);
    // Kept with the view's other subscriptions in disposables.
    disposables.add(subscriber);
  }

  private static void applyRowLayout(YLayout _l) {
    _l.setFlexDirection(YogaFlexDirection.ROW);
  }

  private static void applyIconLayout(YLayout _l) {
    _l.setAlignSelf(YogaAlign.FLEX_END);
    _l.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
  }

  public static void configureRowLayout(YLayout _l) {
    applyRowLayout(_l);
  }

  public static void styleIconLayout(YLayout _l) {
    applyIconLayout(_l);
  }

  public static void onInfoIconClick(CaptionWithInfoView _scope, YButton _btn) {
    _scope.setInfoValue(_btn);
  }

  /**
   * Writes through the form by the field's name. Every click sets "true", so repeated clicks never
   * set it back.
   */
  private void setInfoValue(YButton _btn) {
    Field _field = this.getField();
    _field.getForm();
    _field.getForm().setValue(_field.name, "true");
  }

  @Override
  public void applyField(boolean _error, boolean _value) {
    super.applyField(_error, _value);
    Field _field = this.getField();

    if (_field != null && _value) {
      // A non-empty title fills the label; otherwise the padding shrinks to 10dp and the label is
      // hidden, as in CaptionView.
      if (_field.getNiceTitle() != null && !_field.getNiceTitle().equals("")) {
        this.captionLbl.setText(_field.getNiceTitle());
        this.captionLbl.dirty();
      } else {
        this.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));
        this.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        this.captionLbl.setDisplay(YogaDisplay.NONE);
      }

      // The subtitle is shown only when the raw subtitle is non-empty, and its text comes from
      // getNiceSubTitle.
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
