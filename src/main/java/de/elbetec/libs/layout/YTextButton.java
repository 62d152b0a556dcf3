/*
 * Button whose content is one text label. The label is built in the constructor, upper-cased by
 * default when set, and added as a centered row child once the button attaches to a layout. A busy
 * flag is set and read by callers.
 */
package de.elbetec.libs.layout;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

public class YTextButton extends Button {

    protected YTextView captionLbl;
    /**
     * Boxed and starting false; setBusy accepts null, and isBusy then returns null.
     */
    protected Boolean busy = false;

    public void setCaption(String caption) {
        // Defaults to upper case, so "Ok" is shown as "OK".
        setCaption(caption, true);
        captionLbl.dirty();
    }

    /**
     * A null caption throws NullPointerException when upperCase is true, as does a null upperCase.
     */
    public void setCaption(String caption, Boolean upperCase){
        if(upperCase) {
            captionLbl.setText(caption.toUpperCase());
        }else {
            captionLbl.setText(caption);
        }
        captionLbl.dirty();
    }

    public YTextButton(Context ctx) {
        super(ctx);
        captionLbl = new YTextView(getContext());
    }

    public void applyCaptionStyles(String style) {
        captionLbl.applyStyles(style);
    }

    @Override
    public void onAttachToLayout() {
        // Lays children in a row and centers the label on both axes.
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setJustifyContent(YogaJustify.CENTER);
        layout.appendChild(captionLbl);
    }

    public String getCaptionLbl() {
        // Returns the label's text, not the label; the cast fails if the stored text is not a
        // String.
        return (String) captionLbl.getTextView().getText();
    }

    public void setBusy(Boolean busy) {
        this.busy = busy;
    }

    public Boolean isBusy() {
        return this.busy;
    }
}
