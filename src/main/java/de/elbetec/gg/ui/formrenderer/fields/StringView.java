package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import defaults.ClickEvents;

import handlers.CompleteAction;
import handlers.ErrorAction;

import observables.ClickObservable;

import observers.ClickSubscriber;

/**
 * Render a field of type STRING
 */
public class StringView extends FieldView {
    /**
     * Caption on the left of the row; its width is fixed at 120dp so the value column of every
     * string row starts at the same x.
     */
    private final YTextView captionLbl;
    /**
     * The editable value; every change to it is written back to the form through the text watcher
     * below.
     */
    private final EditText valueLbl;

    /**
     * Builds the row once; the field's title, hint, input type and value are filled in later by
     * applyField.
     */
    public StringView(Field field, Context ctx) {
        super(field, ctx);

        // layout the form group: a row with the caption on the left and the value on the right
        final YLayout fl  = new YLayout(ctx);
        fl.view.setBackgroundColor(Color.WHITE);
        fl.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        fl.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(12));
        fl.setFlexDirection(YogaFlexDirection.ROW);
        fl.setAlignItems(YogaAlign.CENTER);
        appendChild(fl);

        // first nested caption label
        captionLbl = new YTextView(ctx);
        // A fixed caption width lets the value column take all the remaining space via flex 1.
        captionLbl.setWidth(LayoutUtils.dp(120));
        captionLbl.applyStyles("label.form.caption");
        fl.appendChild(captionLbl);

        // second nested text view
        final YLayout vl  = new YLayout();
        vl.setFlex(1f);
        vl.setFlexDirection(YogaFlexDirection.COLUMN);
        fl.appendChild(vl);

        valueLbl = new EditText(ctx);
        // Both string and text views use id 100500, and the up and left focus targets point at the
        // view itself, so arrow or D-pad focus does not leave the field in those directions.
        valueLbl.setId(100500);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(100500);
        valueLbl.setNextFocusLeftId(100500);
        // End gravity right-aligns the typed text so it lines up with the right-aligned text-field
        // style applied below.
        valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // remove android padding to make align the text with the caption
        valueLbl.setPadding(0,0,0,0);
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit, including the ones caused by setText in applyField.
                Log.i("frm:", "text change event fired");
                // The value is trimmed, so leading and trailing spaces never reach the form.
                String s = editable.toString().trim();
                Field fld = getField();
                if (fld != null) {
                    Form form = fld.getForm();
                    // Turning a null model value into "" means the first edit compares against an
                    // empty string instead of throwing; this also mutates the field itself.
                    if (fld.value == null) {
                        fld.value = ""; // to make the check below work
                    }
                    // The form is only told about real changes, so setText from applyField with an
                    // equal value does not echo back into the model.
                    if (form != null && !fld.value.equals(s)) {
                        form.setValue(fld.name, s);
                    }
                }
            }
        });

        // a click on the row shows the keyboard for the value field
        ClickObservable clicks = ((Button) view).onClick();
        // Kind 4 makes TaskAdapter.accept route each click to StringView.handleClick with this
        // view.
        TaskAdapter clickConsumer = new TaskAdapter(4, this);
        ErrorAction errorAction = ClickEvents.ERROR_ACTION;
        CompleteAction completeAction = ClickEvents.COMPLETE_ACTION;
        ClickSubscriber subscriber = new ClickSubscriber(clickConsumer, errorAction, completeAction);
        clicks.subscribe(subscriber);
        // Registered with disposables so the click subscription can be torn down together with the
        // view.
        disposables.add(subscriber);

        YLayout vllo = new YLayout(valueLbl);
        vllo.applyStyles("text-field.alignRight");
        vllo.setFlex(1f);
        vl.appendChild(vllo);

        // Created last so the error block sits below the row in the layout.
        createErrorBlock(ctx);
    }

    /**
     * Click handler invoked through {@link TaskAdapter}.
     */
    public static void handleClick(StringView view, Button button) {
        // Keyboard display is the whole click reaction; the clicked button itself is not used.
        view.showKeyboard();
    }

    /*
    Show the soft keyboard for editing the text in this widget.
     */
    private void showKeyboard() {
        // The system service can be null, and then nothing happens on click.
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is only requested when focus was actually granted; SHOW_IMPLICIT lets
            // the system decline it.
            if (valueLbl.requestFocus()) {
                imm.showSoftInput(valueLbl, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void applyField(boolean initialApply, boolean matchingModelApply) {
        // Base handling runs first, before this view's own caption, hint and value.
        super.applyField(initialApply, matchingModelApply);

        Field fld = getField();
        if (fld != null) {
            // change field label
            captionLbl.setText(fld.getNiceTitle());
            // Marks the caption for re-measurement, since a new title can change its height.
            captionLbl.dirty();


            // change field hint (aka instructions)
            String hint = fld.getNiceHint();
            // An empty hint leaves any earlier hint in place rather than clearing it.
            if (!hint.equals("")) {
                valueLbl.setHint(hint);
            }

            // choose the input type
            int inputType = InputType.TYPE_CLASS_TEXT;
            // Every "secure" value other than "true" leaves the text visible; a missing "secure"
            // key is checked before get, so get never returns null here.
            if (
                    fld.properties.containsKey("secure") &&
                            fld.properties.get("secure").equals("true")) {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            // check if a keyboard type has been set, use plain otherwise (default)
            if (fld.properties.containsKey("keyboard")) {
                // Unknown keyboard values fall through to plain text. The url and email flags are
                // OR-ed onto TYPE_CLASS_TEXT, while "numbers" replaces it with the pure number
                // class.
                switch (fld.properties.get("keyboard")) {
                    case "numbers":
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case "url":
                        inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                        break;
                    case "email":
                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;
                }
            }
            // Set on every apply, so a change in properties takes effect without rebuilding the
            // view.
            valueLbl.setInputType(inputType);

            // update the TextField only if its value differs from the field's value
            if (matchingModelApply &&
                    !valueLbl.getText().toString().equals(fld.value)) {
                valueLbl.setText(fld.value);
            }
        }
    }
}
