/*
 * Shows a form field as a caption above a multiline, left-bordered text box whose height follows
 * its line count. Each edit trims the text, resizes the box to at most six lines, writes the text
 * to the owning form, and re-lays out the topmost yoga layout only when the line count has
 * changed. applyField refreshes the caption from the field title and, for an apply that matches
 * the model, replaces the text with the field value.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.gg.ui.formrenderer.LeftBorderDrawable;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.fields.StringField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

/**
 * Render a field of type STRING
 */
public class TextView extends FieldView {
    private YTextView captionLbl;
    private EditText valueLbl;
    /**
     * Line count at the last layout pass; it is compared on each edit so the whole layout is
     * recomputed only when lines are added or removed.
     */
    private int currentLineCount = 1;   // how many lines does our edit field have

    public TextView(Field field, Context ctx) {
        super(field, ctx);

        // layout the form group: the caption above a bordered multiline value
        final YLayout fl  = new YLayout(ctx);
        fl.view.setBackgroundColor(Color.WHITE);
        fl.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        fl.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        fl.setFlexDirection(YogaFlexDirection.COLUMN);
        fl.setAlignItems(YogaAlign.STRETCH);
        appendChild(fl);

        // first nested caption label
        captionLbl = new YTextView(ctx);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));
        fl.appendChild(captionLbl);

        // second nested multiline edittext view
        valueLbl = new EditText(ctx);
        // The up and left focus targets point to the box's own id, so directional focus moves in
        // those directions stay on this box; the string view uses the same id value.
        valueLbl.setId(100500);
        valueLbl.setInputType(  InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE    );
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(100500);
        valueLbl.setNextFocusLeftId(100500);
        valueLbl.setGravity(Gravity.TOP|Gravity.START);
        // remove android padding to make the text align with the caption
        valueLbl.setPadding(0,0,0,0);

        final YLayout vl  = new YLayout(ctx);
        // The 10 dp left padding keeps the text clear of the one-pixel-wide themed left border
        // drawn below.
        vl.setPadding(YogaEdge.LEFT, LayoutUtils.dp(10));
        LeftBorderDrawable bd = new LeftBorderDrawable();
        // Keeps the bordered box at least 30 dp tall while the text is short.
        vl.setMinHeight(LayoutUtils.dp(30));
        bd.borderWidth = LayoutUtils.dp(1);
        bd.borderColor = (Theme.getInstance()).getColorValue("leftbordergray", "background");
        vl.view.setBackground(bd);
        fl.appendChild(vl);

        final YLayout vllo = new YLayout(valueLbl);
        vllo.applyStyles("text-field");
        vllo.setFlex(1f);
        vl.appendChild(vllo);

        // when the edittext changes its content, our yoga model must change too
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString().trim();
                // number of lines must be updated too
                int l = valueLbl.getLineCount();
                int h = valueLbl.getLineHeight();
                Log.d("frm:", "line count: "+l+", line height: "+h);
                // Height is capped at six lines. With a line height of 40 px, two lines give 80 px
                // and nine lines give 240 px.
                if (l>=6) {
                    vllo.setHeight(6*h);
                }
                else {
                    vllo.setHeight(l*h);
                }

                Field fld = getField();
                if (fld != null) {
                    Form form = fld.getForm();
                    if (form != null) {
                        // Every edit is sent to the form, even when the trimmed text equals the
                        // stored value.
                        form.setValue(fld.name, s);
                        // currentLineCount is updated only when the field and form exist, so
                        // without a form the layout is never recomputed here.
                        if (currentLineCount!=l) {
                            // number of lines changed, update layout
                            getTopmostYLayout().applyToChildren();
                            currentLineCount = l;
                        }
                    }
                }
            }
        });

        createErrorBlock(ctx);
    }

    @Override
    public void applyField(boolean initialApply, boolean matchingModelApply) {
        super.applyField(initialApply, matchingModelApply);

        Field fld = getField();
        if (fld != null) {
            // change field label
            captionLbl.setText(fld.title);
            Log.d("frm:", "got label: "+ fld.title);
            captionLbl.dirty();

            boolean isStringField = fld instanceof StringField;
            // setText fires the TextWatcher above, so the text is trimmed and written back to the
            // form, and the box height is recomputed.
            if (matchingModelApply) {
                // update the TextField's value
                valueLbl.setText(fld.value);
            }
        }
    }
}
