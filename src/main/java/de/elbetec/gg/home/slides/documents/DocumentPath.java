/*
 * Builds a documents list row: createView makes a cell holding three tiles, and setupView fills it
 * from rowItems. Each tile gets the message id, author, navigator, file and a date caption. Any
 * tile past the end of the row is hidden.
 */
package de.elbetec.gg.home.slides.documents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.model.Message;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;

/**
 * List entry for a row of up to three documents, each shown as a SingleDocumentView tile that
 * opens or deletes the document itself.
 */
public class DocumentPath extends ListPath {
    /**
     * Only the first three entries are shown, because setValues stops at the tile count.
     */
    private final ArrayList<Message> rowItems;
    private final Navigator navigator;

    public DocumentPath(ArrayList<Message> rowItems, Navigator navigator) {
        this.rowItems = rowItems;
        this.navigator = navigator;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DocumentsRowCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // The instanceof check leaves a recycled view of another cell type untouched.
        if (view instanceof DocumentsRowCell) {
            ((DocumentsRowCell) view).setValues(rowItems, navigator);
        }
    }

    /**
     * Three tiles side by side; tiles without a document are hidden.
     */
    static class DocumentsRowCell extends BasicCell {
        private final SingleDocumentView[] tiles = new SingleDocumentView[3];

        DocumentsRowCell(Context context) {
            super(context);
            cont.setFlexDirection(YogaFlexDirection.ROW);
            cont.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(9));
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = new SingleDocumentView(context);
                cont.appendChild(tiles[i]);
            }
        }

        void setValues(ArrayList<Message> documents, Navigator navigator) {
            for (int i = 0; i < tiles.length; i++) {
                // With two documents, tiles 0 and 1 show and tile 2 gets NONE; a hidden tile keeps
                // its earlier values.
                tiles[i].setDisplay(i < documents.size() ? YogaDisplay.FLEX : YogaDisplay.NONE);
                if (i < documents.size()) {
                    Message document = documents.get(i);
                    tiles[i].messageId = document.id;
                    tiles[i].authorId = document.author;
                    tiles[i].setNavigator(navigator);
                    tiles[i].loadImage(document.fileName, document.fileLink);
                    // The caption is the message date as day.month.year, e.g. 05.03.2021.
                    tiles[i].setCaption(DateHelper.format(document.date, "dd.MM.yyyy"));
                }
            }
            // Changing a tile's display changes the row's layout, so the whole tree is laid out
            // again.
            cont.applyToChildren();
        }
    }
}
