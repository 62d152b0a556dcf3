/*
 * Cell for the user's own messages. The bubble is aligned to the end edge, with 100dp padding on
 * the start side so own messages stay clear of it. Below the text, a row holds the flexible date
 * label and a 30dp status icon. setStatusIcon turns the numeric delivery status into an icon, and
 * ChatPath calls it before setting date, text and attachment.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ChatMyCell extends ChatCommonCell {
    /**
     * Fixed-width icon label after the date; starts as the clock icon, which also stands for
     * status 0.
     */
    private final YTextView statusLbl;

    public ChatMyCell(final Context context) {
        super(context);
        this.cont.setAlignItems(YogaAlign.FLEX_END);
        this.cont.setPadding(YogaEdge.LEFT, LayoutUtils.dp(100));
        this.cont.setPadding(YogaEdge.RIGHT, LayoutUtils.dp(8));
        this.bubble.applyStyles("chat_bubble.my");

        this.textLbl = new YTextView(context);
        this.textLbl.applyStyles("label.table_cell");
        this.bubble.appendChild(this.textLbl);

        YLayout contDate = new YLayout();
        contDate.setFlexDirection(YogaFlexDirection.ROW);
        contDate.setPadding(YogaEdge.TOP, LayoutUtils.dp(6));
        this.bubble.appendChild(contDate);

        this.dateLbl = new YTextView(context);
        this.dateLbl.applyStyles("label.verysmall.alignRight");
        this.dateLbl.setText("-");
        // Flex 1 gives the date all row width left after the 30dp status icon.
        this.dateLbl.setFlex(1);
        contDate.appendChild(this.dateLbl);

        this.statusLbl = new YTextView(context);
        this.statusLbl.applyStyles("label.icon.smaller.alignRight.grey_light");
        this.statusLbl.setText(CommonUtils.toIcon("icon_clock"));
        contDate.appendChild(this.statusLbl);
        this.statusLbl.setWidth(LayoutUtils.dp(30));
    }

    /**
     * Maps 0 to clock, 1 to check, 3 to double check and 7 to eye. Any other value only reapplies
     * the style and keeps whatever icon the label showed before, including on a reused cell. For
     * example, the 6 that ChatPath produces when it marks a status-0 message read is not one of
     * these four.
     */
    public void setStatusIcon(byte status) {
        // The style is reapplied on every call, so repeated calls on a reused cell start from the
        // same look.
        this.statusLbl.applyStyles("label.icon.smaller.alignRight.grey_light");
        if (status == 0) {
            this.statusLbl.setText(CommonUtils.toIcon("icon_clock"));
        } else if (status == 1) {
            this.statusLbl.setText(CommonUtils.toIcon("icon_check"));
        } else if (status == 3) {
            this.statusLbl.setText(CommonUtils.toIcon("icon_check_double"));
        } else if (status == 7) {
            this.statusLbl.setText(CommonUtils.toIcon("icon_eye"));
        }
    }
}
