/*
 * Cell for info messages (message type 1). The text bubble is aligned to the end edge with equal
 * 8dp padding on both sides, unlike the 100dp gap in own and partner cells. A date row under the
 * text holds a right-aligned date that shows "-" until setDate runs.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ChatInfoCell extends ChatCommonCell {
    public ChatInfoCell(final Context context) {
        super(context);
        this.cont.setAlignItems(YogaAlign.FLEX_END);
        this.cont.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(8));

        this.bubble.applyStyles("chat_bubble.info");

        this.textLbl = new YTextView(context);
        this.textLbl.applyStyles("label.smaller");
        this.bubble.appendChild(this.textLbl);

        // Row under the text that holds the date label.
        YLayout contDate = new YLayout();
        contDate.setFlexDirection(YogaFlexDirection.ROW);
        contDate.setPadding(YogaEdge.TOP, LayoutUtils.dp(6));
        this.bubble.appendChild(contDate);

        this.dateLbl = new YTextView(context);
        this.dateLbl.applyStyles("label.verysmall.alignRight");
        this.dateLbl.setText("-");
        // Flex 1 stretches the date label across the row so its right alignment puts the date at
        // the bubble's end.
        this.dateLbl.setFlex(1);
        contDate.appendChild(this.dateLbl);
    }
}
