/*
 * Describes one category row: createView makes a fresh CategoryCell and setupView writes catName
 * into it.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class CategoryPath extends ListPath {
    public Long catId;
    public String catName;

    @Override
    public View createView(ViewGroup parent) {
        return new CategoryCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other type are left as they are, so no cast exception is thrown.
        if(view instanceof CategoryCell) {
            ((CategoryCell)view).setValues(catName);
        }
    }
}
