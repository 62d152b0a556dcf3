package de.elbetec.gg.home.slides.documents;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.home.slides.lagDocuments.CategoryCell;
import de.elbetec.libs.common.list.ListPath;

/**
 * Header row of a child's or a partner's documents, showing the member's name; DocumentsView
 * offers the file actions for that member when it is tapped.
 */
public class FamilyMemberPath extends ListPath {
    public Long id;
    public String memberName;
    /**
     * Partners set false.
     */
    public boolean isChild = true;

    @Override
    public View createView(ViewGroup parent) {
        // Reuses the header cell of the lagDocuments slide, so member headers look like category
        // headers.
        return new CategoryCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // A view of another type is left as it is.
        if (view instanceof CategoryCell) {
            ((CategoryCell) view).setValues(memberName);
        }
    }
}
