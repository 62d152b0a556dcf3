/*
 * Renders a field as a tappable bar: the title sits on the left and a right-aligned text lists the
 * selected labels. Tapping that text opens a multi-choice dialog built from the field's
 * key-to-label map. The dialog keeps a sorted list of checked positions, and OK joins the matching
 * labels for display and the matching keys as the form value, both separated by ", ". applyField
 * does the reverse, turning the stored key string back into display labels, the position list and
 * the checked-flag array the dialog shows.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.fields.CheckboxField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MultiselectFieldView extends FieldView {

  private final YTextView caption;
  private final YTextView input;
  /**
   * valueArrayList and keyArrayList are parallel: index i holds the label and the key of the same
   * map entry, and dialog positions index both.
   */
  ArrayList<String> valueArrayList;
  ArrayList<String> keyArrayList;
  /**
   * Checked dialog positions, kept in ascending order; OK builds its output only from this list.
   */
  ArrayList<Integer> postionList;
  /**
   * Passed to the dialog builder as its checked flags. applyField rewrites this same array in
   * place, so a later show reflects the stored value.
   */
  boolean[] selectedPositions;

  public static void styleRow(YLayout self) {
    self.setFlexDirection(YogaFlexDirection.ROW);
    self.setAlignItems(YogaAlign.CENTER);
    self.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
    self.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
  }

  /**
   * A fixed 36dp width for the caption leaves the remaining row width to the flexing input.
   */
  public static void styleIcon(YLayout self) {
    self.setWidth(LayoutUtils.dp(36));
    self.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
  }

  public MultiselectFieldView(Field field, Context context) {
    super(field, context);

    var layout = new YButton(context);
    layout.applyStyles("form.fieldBar");
    appendChild(layout);
    layout.configure(MultiselectFieldView::styleRow);

    this.caption = new YTextView(context);
    this.caption.setText(field.getNiceTitle());
    this.caption.applyStyles("label.form.caption");
    this.caption.configure(MultiselectFieldView::styleIcon);
    layout.appendChild(this.caption);

    this.input = new YTextView(context);
    // The scrolling movement method lets a long list of labels scroll inside the text view.
    this.input.getTextView().setMovementMethod(new ScrollingMovementMethod());
    this.input.setPadding(YogaEdge.ALL, 0);
    this.input.setFlex(1.0f);
    this.input.setMinHeight(LayoutUtils.dp(40));
    this.input.applyStyles("text-field.alignRight");
    this.input.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

    layout.appendChild(this.input);

    valueArrayList = new ArrayList<>();
    keyArrayList = new ArrayList<>();
    // A field that is not a CheckboxField leaves both lists empty, so the dialog shows no items
    // and selectedPositions has length zero.
    if(field instanceof CheckboxField) {
      CheckboxField cbField = (CheckboxField) field;
      for (Map.Entry<String, String> entry : cbField.values.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        valueArrayList.add(value);
        keyArrayList.add(key);
      }
    }
    // The labels are copied into an array once, here, so the dialog items are fixed when the view
    // is built.
    final String[] valueArray = valueArrayList.toArray(new String[0]);
    postionList = new ArrayList<>();
    selectedPositions = new boolean[valueArray.length];

    // One builder is reused; each builder.show() below creates a new dialog from it.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // set dialog title
    builder.setTitle("Select States");
    // set dialog non cancelable
    builder.setCancelable(false);

    // Checking items 2 then 0 leaves [0, 2], because the list is re-sorted after each add, so
    // output follows item order, not tap order. Unchecking removes by value through
    // Integer.valueOf, not by index.
    builder.setMultiChoiceItems(valueArray, selectedPositions, new DialogInterface.OnMultiChoiceClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int position, boolean isChecked) {

        // check condition
        if (isChecked) {
          // when checkbox is selected
          // add position to list
          postionList.add(position);
          // sort array list
          Collections.sort(postionList);
        } else {
          // when checkbox is unselected
          // remove position from list
          postionList.remove(Integer.valueOf(position));
        }
      }
    });

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // initialize string builder
        StringBuilder stringBuilder = new StringBuilder();
        // Keys are joined in step with labels. For entries {k1: A, k2: B} with both checked, the
        // input shows "A, B" and the value becomes "k1, k2". The separator is skipped after the
        // last item.
        StringBuilder stringBuilderKeys = new StringBuilder();
        // use for loop
        for (int j = 0; j < postionList.size(); j++) {
          // concat array value
          stringBuilder.append(valueArray[postionList.get(j)]);
          stringBuilderKeys.append(keyArrayList.get(postionList.get(j)));
          // check condition
          if (j != postionList.size() - 1) {
            stringBuilder.append(", ");
            stringBuilderKeys.append(", ");
          }
        }
        input.setText(stringBuilder.toString());
        // With nothing checked, both strings are empty, so the field is cleared.
        setValue(stringBuilderKeys.toString());

        input.dirty();
      }
    });



    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // dismiss dialog
        dialog.dismiss();
      }
    });



    input.view.setOnClickListener((v) -> {
        // show alert dialog
        builder.show();
    });


  }

  /**
   * The write is ignored when the view has no field.
   */
  private void setValue(String value) {
    Field field = getField();
    if(field != null) {
      field.getForm().setValue(field.name, value);
    }
  }

  @Override
  public void applyField(boolean didChangeStyle, boolean didChangeValue) {
    super.applyField(didChangeStyle, didChangeValue);

    Field field = getField();

    // An empty or null value clears the display text and the dialog checks, then returns early.
    if(field.value==null || field.value.isEmpty()) {
      input.setText("");
      postionList.clear();
      Arrays.fill(selectedPositions, false);
      return;
    }
    // Splits on the same ", " separator the OK button writes.
    String[] keys = field.value.split(", ");

    if(field instanceof CheckboxField) {
      CheckboxField cbField = (CheckboxField) field;
      StringBuilder stringBuilder = new StringBuilder();
      for (int j = 0; j < keys.length; j++) {
        // concat array value
        stringBuilder.append(cbField.values.get(keys[j]));
        if (j != keys.length - 1) {
          stringBuilder.append(", ");
        }
      }
      input.setText(stringBuilder.toString());
      // rebuild the selected positions from the current value
      postionList.clear();
      // Positions are rebuilt in keyArrayList order, so postionList comes out ascending, as the
      // dialog handler keeps it. Every flag is rewritten, not just set ones.
      for (int i = 0; i < keyArrayList.size(); i++) {
        // against all positions, check if this position is existing in selected strings array
        if (Arrays.asList(keys).contains(keyArrayList.get(i))) {
          // found => set as selected
          selectedPositions[i] = true;
          postionList.add(i);
        }
        else {
          selectedPositions[i] = false;
        }
      }
    }

  }
}
