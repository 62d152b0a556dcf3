package de.elbetec.gg.home.slides.documents;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.home.slides.calendar.InfoCell;
import de.elbetec.libs.common.list.ListPath;

/**
 * List entry for an information row in the documents list; DocumentsView opens the family view
 * when it is tapped.
 */
public class InfoCollectionPath extends ListPath {
    public String text;

    @Override
    public View createView(ViewGroup parent) {
        // Uses the calendar slide's info cell, so info rows look the same in both lists.
        return new InfoCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // A view of another type is left as it is.
        if (view instanceof InfoCell) {
            ((InfoCell) view).setValues(text, false);
        }
    }
}
