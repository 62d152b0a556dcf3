/*
 * Holds the text of one general-info row. createView creates a GeneralInfoCell and setupView
 * passes text to it, ignoring views of other types.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class GeneralInfoPath extends ListPath {
    public String text;

    @Override
    public View createView(ViewGroup parent) {
        return new GeneralInfoCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if(view instanceof GeneralInfoCell) {
            ((GeneralInfoCell)view).setValues(text);
        }
    }
}
