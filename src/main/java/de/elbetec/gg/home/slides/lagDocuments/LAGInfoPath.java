/*
 * Wraps one Document as a list row. The constructor copies its file name, file link, id, title and
 * description into public fields, and setupView hands the image name, link, title and description
 * to the LAGInfoCell built by createView.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.model.Document;
import de.elbetec.libs.common.list.ListPath;

public class LAGInfoPath extends ListPath {
    public String imageName;
    public String imageUrl;
    public Long localId;
    public Long categoryId;
    public String title;
    public String description_text;

    /**
     * Values are copied once here, so reassigning fields on the Document later does not change
     * this row.
     */
    public LAGInfoPath(Document doc) {
        this.imageName = doc.fileName;
        this.imageUrl = doc.fileLink;
        this.localId = doc.id;
        this.title = doc.title;
        this.description_text = doc.description;
    }

    @Override
    public View createView(ViewGroup parent) {
        LAGInfoCell laginfoCell = new LAGInfoCell(parent.getContext());
        return laginfoCell;
    }

    @Override
    public void setupView(View view) {
        if(view instanceof LAGInfoCell) {
            ((LAGInfoCell)view).setValues(imageName, imageUrl, title, description_text);
        }
    }
}
