/*
 * Renders a single-choice form field as a caption above a wrapping row of colour dots, one for
 * each choice of a RadioField. The constructor builds a dot for every entry in the field's values
 * map and wires clicks only for enabled ones. handleRowClick hides the keyboard, makes the clicked
 * dot the only active one and writes its key through the form. applyField sets the caption and,
 * when values are applied, re-syncs the active dot from the field value using getRow.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaWrap;

import de.elbetec.gg.ui.buttons.ColorDotButton;
import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.fields.RadioField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.layout.YView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorpickerFieldView extends FieldView {

    private static final String TAG = "ColorpickerFieldView:";

    static public void stylePaddedLayout(YLayout view) {
        view.setPadding(YogaEdge.TOP, LayoutUtils.dp(28));
        view.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(16));
    }

    static public void styleMarginLayout(YLayout view) {
        view.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        view.setFlex(1.0F);
    }

    static public void styleRowLayout(YLayout view) {
        view.setPadding(YogaEdge.ALL, LayoutUtils.dp(20));
        view.setFlexDirection(YogaFlexDirection.ROW);
        view.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        view.setWrap(YogaWrap.WRAP);
    }

    private final YTextView captionLbl;
    /**
     * Holds every dot built in the constructor, in map iteration order. Both the click handler and
     * applyField use it to clear all dots before activating one.
     */
    private final List<ColorDotButton> rows = new ArrayList<>();

    public ColorpickerFieldView(Field f, Context ctx) {
        super(f, ctx);
        configure(ColorpickerFieldView::stylePaddedLayout);

        YLayout captionRow = new YLayout(ctx);
        captionRow.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(12));
        this.appendChild(captionRow);
        {

            captionLbl = new YTextView(ctx);
            captionRow.appendChild(captionLbl);
            captionLbl.applyStyles("label.header_gray");
            captionLbl.configure(ColorpickerFieldView::styleMarginLayout);
        }

        YLayout dotRow = new YLayout(ctx);
        dotRow.view.setBackgroundColor(0xFFFFFFFF);
        appendChild(dotRow);
        dotRow.configure(ColorpickerFieldView::styleRowLayout);
        {

            final View.OnClickListener onRowClick = v -> handleRowClick(v);

            // For any other Field type no dots are built, so the list stays empty and clicks and
            // value syncing do nothing.
            if (f instanceof RadioField) {
                RadioField rf = (RadioField) f;
                for (Map.Entry<String, String> entry : rf.values.entrySet()) {
                    String k = entry.getKey();
                    boolean isDisabled = rf.disabledChoices.contains(k);
                    ColorDotButton row = new ColorDotButton(ctx, k, isDisabled);
                    // Disabled choices are still shown but get no listener, so a click can never
                    // make them the form value.
                    if (!isDisabled) {
                        row.getButton().setOnClickListener(onRowClick);
                    }
                    rows.add(row);
                    dotRow.appendChild(row);
                }
            }
        }

        createErrorBlock(ctx);
    }

    private void handleRowClick(View b) {
        Context ctx = b.getContext();
        // The button's context must be an Activity, or the cast fails. The keyboard is hidden
        // using this field view's window token, and only when some view currently holds focus.
        Activity cont = (Activity) ctx;
        View view = cont.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) cont.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
            view.clearFocus();
        }

        if (b instanceof YView) {
            YView tv = (YView) b;
            YLayout l = tv.getLayout();
            // Clicks whose view is not backed by a ColorDotButton layout are ignored and leave the
            // state unchanged.
            if (l instanceof ColorDotButton) {
                for (ColorDotButton n : rows) {
                    n.setActive(false);
                }
                ColorDotButton fieldcolor = (ColorDotButton) l;
                fieldcolor.setActive(true);
                getField().getForm().setValue(getField().name, fieldcolor.key);
                apply();
            }
        }
    }

    @Override
    public void applyField(boolean setCaptions, boolean setValues) {
        super.applyField(setCaptions, setValues);
        Field f = getField();
        if (f != null) {
            captionLbl.setText(CommonUtils.i18n(f.title));
            captionLbl.dirty();

            // Dots are re-synced only when values are requested. A value that matches no key
            // leaves every dot inactive.
            if (setValues && f instanceof RadioField) {
                for (ColorDotButton row : rows) {
                    row.setActive(false);
                }
                ColorDotButton cur = getRow(f.value);
                if (cur != null) {
                    cur.setActive(true);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first dot whose key equals k, or null when none matches.
     */
    public ColorDotButton getRow(String k) {
        for (ColorDotButton row : rows) {
            if (row.key.equals(k)) {
                return row;
            }
        }
        return null;
    }
}
