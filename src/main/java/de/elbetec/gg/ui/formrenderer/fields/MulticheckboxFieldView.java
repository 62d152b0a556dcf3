/*
 * Renders a checkbox-list form field as a caption above a white column of toggle rows. There is
 * one row per entry of the field's key-to-label map, and each row is followed by a thin gray
 * divider. Clicking a row flips it, applies the exclusivity rules between rows, then writes the
 * active keys, joined by ", ", into the form under the field's name. applyField works the other
 * way: it shows or hides both captions and, when the value changed, splits that string to work out
 * which rows are active.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.SimpleFormButton;
import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.fields.CheckboxField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.layout.YView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MulticheckboxFieldView extends FieldView {

  private final YTextView captionLbl;
  private final YTextView subcaptionLbl;
  /**
   * Rows are kept in map iteration order. Both the click handler and getRow search this list, so a
   * row must be added here to take part in exclusivity and in building the value.
   */
  private final List<CheckboxViewRow> rows = new ArrayList<>();

  private static final String TAG = "MulticheckboxFieldView:";

  public MulticheckboxFieldView(Field field, Context context) {
    super(field, context);
    Log.d(TAG, "draw CheckboxView");
    setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(4));

    // caption
    this.captionLbl = new YTextView(context);
    this.captionLbl.applyStyles("label.subhead");
    this.captionLbl.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(20));
    this.captionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
    appendChild(this.captionLbl);

    // button layout
    var buttons = new YLayout(context);
    buttons.view.setBackgroundColor(Color.WHITE);
    buttons.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(20));
    buttons.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(20));
    buttons.setFlexDirection(YogaFlexDirection.COLUMN);
    buttons.setAlignItems(YogaAlign.STRETCH);
    appendChild(buttons);

    // label
    this.subcaptionLbl = new YTextView(context);
    this.subcaptionLbl.applyStyles("label.darkGray");
    this.subcaptionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));
    buttons.appendChild(this.subcaptionLbl);

    // For any other field type no rows are built, which leaves only the captions and the error
    // block.
    if(field instanceof CheckboxField) {
        CheckboxField cbField = (CheckboxField) field;
        for( Map.Entry<String, String> entry : cbField.values.entrySet() ) {

          String key = entry.getKey();
          String value = entry.getValue();

          CheckboxViewRow checkboxView = new CheckboxViewRow(key, value,context);
          SimpleFormButton simpleFormButton = checkboxView;
          // Every row gets its own listener, but the handler finds the clicked row from the view's
          // layout instead of capturing checkboxView.
          simpleFormButton.getButton().setOnClickListener((v) -> {

            Activity baseActivity = (Activity) v.getContext();
            View view = baseActivity.getCurrentFocus();
            // hide the keyboard if focus removes from the textfield
            if (view != null) {
              InputMethodManager imm =
                      (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
              view.clearFocus();
            }

            if(v instanceof YView) {
              YLayout layout = ((YView) v).getLayout();
              if(layout instanceof CheckboxViewRow) {
                CheckboxViewRow cview = (CheckboxViewRow) layout;
                cview.setActive(!cview.isActive);

                // A newly activated key containing "excl" clears every row, itself included, then
                // re-activates itself, so it ends as the only active row.
                if( cview.isActive && cview.key.contains("excl")) {
                  for (CheckboxViewRow row : rows) {
                    row.setActive(false);
                  }
                  cview.setActive(true);
                }

                // A newly activated key containing "y" deactivates every other row whose key
                // contains "excl". For example, activating "y1" while "excl" is on leaves only
                // "y1" active. Deactivating a row triggers neither rule.
                if( cview.isActive && cview.key.contains("y")) {
                  for (CheckboxViewRow row : rows) {
                    if(row != cview && row.key.contains("excl")) {
                      row.setActive(false);
                    }
                  }
                }


                // Built by walking rows, so keys appear in display order, not click order.
                ArrayList<String> keyList = new ArrayList();
                for (int i = 0; i < rows.size(); i++) {
                  if (rows.get(i).isActive) {
                    keyList.add(rows.get(i).key);
                  }
                }
                if (keyList.size() != 0) {
                  // Strips the brackets from List.toString: active keys [a, b] print as "[a, b]"
                  // and become "a, b", which uses the same ", " separator applyField splits on.
                  String result = keyList.toString().substring(1, keyList.toString().length() - 1);
                  getField().getForm().setValue(getField().name, result);
                } else {
                  // With no active rows an empty string is stored, not null.
                  getField().getForm().setValue(getField().name, "");
                }


                Log.d(TAG, "CheckboxView: " + keyList.toString());
              }
            }
          });
          rows.add(checkboxView);

          buttons.appendChild(checkboxView);
          // A one-dp light gray divider follows each row, including the last.
          YLayout line = new YLayout(context);
          line.setHeight(LayoutUtils.dp(1));
          line.view.setBackgroundColor(Color.LTGRAY);
          line.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(6));
          buttons.appendChild(line);
        }
    }


    // Created after all rows so the error block sits below the button column.
    createErrorBlock(context);
  }

  @Override
  public void applyField(boolean didChangeStyle, boolean didChangeValue) {
    super.applyField(didChangeStyle, didChangeValue);

    Field field = getField();
    if (field == null) return;

      // update caption text
    if (!field.title.isEmpty()) {
      // The caption is shown only for a non-empty title; the NONE branch removes it from layout,
      // so it takes no space.
      captionLbl.setDisplay(YogaDisplay.FLEX);
      captionLbl.setText(field.getNiceTitle());
      captionLbl.dirty();
    }
    else {
      captionLbl.setDisplay(YogaDisplay.NONE);
    }

    // update checklist title text
    if (!field.subtitle.isEmpty()) {
      subcaptionLbl.setDisplay(YogaDisplay.FLEX);
      subcaptionLbl.setText(field.subtitle);
      subcaptionLbl.dirty();
    }
    else {
      subcaptionLbl.setDisplay(YogaDisplay.NONE);
    }

    // Rows are rebuilt only when the value changed. All rows are switched off first, then each
    // stored key is switched on, so keys dropped from the value end up cleared.
    if(didChangeValue && field instanceof CheckboxField) {

      for (CheckboxViewRow row : rows) {
        row.setActive(false);
      }
      Log.d(TAG,"value: "+field.value);
      if(field.value!=null && field.value.length()>0) {
        // Splits on exactly ", ", so "a, b" gives [a, b]. Keys with no matching row are skipped,
        // because getRow returns null for them.
        String[] keys = field.value.split(", ");
        for(String key: keys) {
          CheckboxViewRow row = getRow(key);
          if(row!=null) {
            row.setActive(true);
          }
        }
      }

    }

  }

  /**
   * Linear search by exact key match; returns the first matching row, or null if none matches.
   */
  public CheckboxViewRow getRow(String key) {
    for (CheckboxViewRow row : rows) {
      if(row.key.equals(key)) {
          return row;
      }
    }
    return null;
  }

}
