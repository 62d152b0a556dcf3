/*
 * Cell for messages from the chat partner. It mirrors ChatMyCell: the bubble is aligned to the
 * start edge with 100dp padding on the end side, and it has no status icon. The date row holds one
 * right-aligned label filling the row, shown as "-" until setDate runs.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ChatPartnerCell extends ChatCommonCell {
    public ChatPartnerCell(final Context context) {
        super(context);
        this.cont.setAlignItems(YogaAlign.FLEX_START);
        this.cont.setPadding(YogaEdge.LEFT, LayoutUtils.dp(8));
        // A 100dp gap on the end side keeps partner bubbles clear of the side used by the user's
        // own messages.
        this.cont.setPadding(YogaEdge.RIGHT, LayoutUtils.dp(100));

        this.bubble.applyStyles("chat_bubble.partner");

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
        contDate.appendChild(this.dateLbl);
        // Flex 1 makes the date fill the row so its right alignment reaches the bubble's end.
        this.dateLbl.setFlex(1);
    }
}
