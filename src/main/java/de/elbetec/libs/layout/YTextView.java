/*
 * Layout node that wraps an Android TextView created in its constructor. Its accessors read and
 * write the text and color through that view.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.TextView;

public class YTextView extends YLayout {

    public YTextView(Context ctx) {
        view = new TextView(ctx);
        canBeDirty();
    }

    public void setText(CharSequence text) {
        getTextView().setText(text);
    }

    public void setColor(int color) {
        getTextView().setTextColor(color);
    }

    public TextView getTextView() {
        return (TextView)view;
    }

    public String getText() {
        return this.getTextView().getText().toString();
    }
}
