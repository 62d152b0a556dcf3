/*
 * Cell shown in place of a partner message whose text is "deleted_by_partner". It reuses the
 * partner-side alignment and padding, with a deleted bubble style and a fixed localized label. It
 * creates no date label, and ChatPath only uses it to mark the message read.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class ChatDeleted extends ChatCommonCell {
    public ChatDeleted(final Context context) {
        super(context);
        this.cont.setAlignItems(YogaAlign.FLEX_START);
        this.cont.setPadding(YogaEdge.LEFT, LayoutUtils.dp(8));
        this.cont.setPadding(YogaEdge.RIGHT, LayoutUtils.dp(100));

        this.bubble.applyStyles("chat_bubble.partner.deleted");

        this.textLbl = new YTextView(context);
        this.textLbl.applyStyles("label.table_cell.lightgrey");
        // The text is set once here from the translation; ChatPath never calls setText on this
        // cell.
        this.textLbl.setText(CommonUtils.i18n("deleted_by_partner"));
        this.bubble.appendChild(this.textLbl);
    }
}
