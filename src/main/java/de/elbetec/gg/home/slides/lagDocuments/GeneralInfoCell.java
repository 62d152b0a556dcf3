/*
 * Shows one block of plain text in a cell padded 17dp on every side. setValues replaces the text
 * and re-applies the layout, so the cell can be reused for another string.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class GeneralInfoCell extends BasicCell {
    private YTextView textLbl;

    public GeneralInfoCell(Context context) {
        super(context);

        cont.configure((lc) -> {
            lc.setPadding(YogaEdge.ALL, LayoutUtils.dp(17));
        });
        textLbl = new YTextView(context);
        textLbl.applyStyles("label");
        cont.appendChild(textLbl);
    }

    public void setValues(String string) {
        textLbl.setText(string);
        textLbl.dirty();

        cont.applyToChildren();
    }
}
