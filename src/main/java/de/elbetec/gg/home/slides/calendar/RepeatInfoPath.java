/*
 * List entry carrying a text that is shown in a new RepeatInfoCell for each createView call.
 */
package de.elbetec.gg.home.slides.calendar;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class RepeatInfoPath extends ListPath {

    public String text;

    public RepeatInfoPath() {}

    @Override
    public View createView(ViewGroup container) {
        return new RepeatInfoCell(container.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other type are left untouched.
        if (view instanceof RepeatInfoCell)
            ((RepeatInfoCell) view).setValues(text);
    }
}
