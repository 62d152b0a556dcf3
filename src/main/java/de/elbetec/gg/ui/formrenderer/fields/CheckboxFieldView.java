/*
 * Renders a boolean form field as a row with a caption label and a circle icon, keeping its state
 * as the strings "true" and "false". The constructor builds the bar, seeds the value with "false"
 * and subscribes to clicks on the root view. Each click runs toggleValue, which writes the flipped
 * string through the form by field name and swaps the icon. applyField later fills the caption and
 * sets the icon from the current value. setError and clearErrrors only restyle the icon.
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
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.LinkMovementMethod;
import de.elbetec.libs.utils.Utils;

import functions.ClickEvents;

import observers.ClickSubscriber;

import reactive.ClickObservable;

public class CheckboxFieldView extends FieldView {
    /**
     * Shared bar style, passed to configure as a method reference: a row with vertically centred
     * children, 16dp side padding and 10dp vertical padding.
     */
    static public void styleFieldBar(YLayout view) {
        view.setFlexDirection(YogaFlexDirection.ROW);
        view.setAlignItems(YogaAlign.CENTER);
        view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
    }

    private YTextView textlbl;
    private YTextView icon;

    public CheckboxFieldView(Field f, Context ctx) {
        super(f, ctx);
        {
            YLayout fieldBar = new YLayout(ctx);
            fieldBar.applyStyles("form.fieldBar");
            appendChild(fieldBar);
            fieldBar.configure(CheckboxFieldView::styleFieldBar);
            {
                textlbl = new YTextView(ctx);
                textlbl.applyStyles("label.form.caption");
                textlbl.setFlex(1.0F);
                fieldBar.appendChild(textlbl);
            }
            icon = new YTextView(ctx);
            icon.applyStyles("label.icon.form.checkbox_icon");
            icon.setWidth(LayoutUtils.dp(30));
            icon.setHeight(LayoutUtils.dp(30));
            // The negative top and left margins pull the 30dp icon up and left, and the 10dp right
            // margin keeps it off the bar edge. In a row, FLEX_END places it at the bottom of the
            // cross axis.
            icon.setMargin(YogaEdge.TOP, LayoutUtils.dp(-3));
            icon.setMargin(YogaEdge.LEFT, LayoutUtils.dp(-5));
            icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
            icon.setAlignSelf(YogaAlign.FLEX_END);
            icon.setText(CommonUtils.toIcon("icon_circle_empty"));
            // The value is set directly on the field rather than through the form, so a new view
            // starts unchecked until applyField runs with setValues.
            getField().value = "false";
            fieldBar.appendChild(icon);
        }
        // a click anywhere on the field toggles the value
        ClickObservable<Button> clicks = ((Button) view).onClick();
        ClickSubscriber<Button> t = new ClickSubscriber<>(v -> toggleValue(v), ClickEvents.ON_ERROR, ClickEvents.ON_COMPLETE);
        clicks.subscribe(t);
        disposables.add(t);
    }

    /**
     * Any value other than exactly "false" counts as checked and flips to "false", so both "true"
     * and "" lead to the empty circle. Reapplying the base icon style first removes the error
     * style that setError sets.
     */
    public void toggleValue(Button v) {
        Log.d("frm:", "click!");
        hideKeyboard();
        Field f = getField();
        if (f != null) {
            icon.applyStyles("label.icon.form.checkbox_icon");
            if (f.value.equals("false")) {
                f.getForm().setValue(f.name, "true");
                icon.setText(CommonUtils.toIcon("icon_check_circle_filled_check"));
            } else {
                f.getForm().setValue(f.name, "false");
                icon.setText(CommonUtils.toIcon("icon_circle_empty"));
            }
        }
    }

    @Override
    public void applyField(boolean setCaptions, boolean setValues) {
        super.applyField(setCaptions, setValues);
        Field f = getField();
        if (f != null && setValues) {
            textlbl.setText(Utils.htmlToSpanned(CommonUtils.i18n(f.title)));
            LinkMovementMethod m = LinkMovementMethod.newInstance();
            m.transparent = true;
            textlbl.dirty();

            // Only an exact "true" shows the check here, so an unexpected value renders unchecked.
            if (f.value.equals("true")) {
                icon.setText(CommonUtils.toIcon("icon_check_circle_filled_check"));
            } else {
                icon.setText(CommonUtils.toIcon("icon_circle_empty"));
            }
        }
    }

    @Override
    public void clearErrrors() {
        icon.applyStyles("label.icon.form.checkbox_icon");
    }

    @Override
    public void setError(String error) {
        icon.applyStyles("label.icon.form.checkbox_icon.error");
    }
}
