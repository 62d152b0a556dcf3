/*
 * List cell that shows one line of small text inside a fixed-height row; setValues replaces the
 * text and lays out the children again.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import static de.elbetec.libs.layout.LayoutUtils.dp;

public class RepeatInfoCell extends BasicCell {
    private YTextView textLbl;

    public RepeatInfoCell(Context ctx) {
        super(ctx);

        cont.configure(RepeatInfoCell::applyTextPadding);

        YLayout row0 = new YLayout(ctx);
        row0.configure(RepeatInfoCell::applyRowLayout);
        cont.appendChild(row0);

            textLbl = new YTextView(ctx);
            textLbl.applyStyles("label.verysmall");
            row0.appendChild(textLbl);
    }

    /**
     * The row is 42dp tall with 10dp side padding and keeps its content at the start of the cross
     * axis.
     */
    public static void applyRowLayout(YLayout row) {
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.FLEX_START);
        row.setHeight(dp(42));
        row.setPadding(YogaEdge.HORIZONTAL, dp(10));
    }

    public static void applyTextPadding(YLayout l) {
        l.setPadding(YogaEdge.HORIZONTAL, dp(7));
        l.setPadding(YogaEdge.BOTTOM, dp(7));
    }

    /**
     * The label is marked dirty so its size is measured again for the new text before the
     * container reapplies layout to its children.
     */
    public void setValues(String repeatInfo) {
        textLbl.setText(repeatInfo);
        textLbl.dirty();
        cont.applyToChildren();
    }
}
