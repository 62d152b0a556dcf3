/*
 * Builds one tappable row in the chat partner list, with the layout sketched in the class. A 36dp
 * icon sits beside a two-line text column. The first line holds the title and a fixed 120dp date,
 * and the second holds a one-line last message and an unread-count badge. The setters only replace
 * label text, except setMessageCount, which also hides or shows the badge, and setTitle, which
 * also calls dirty(). partnerId is a public field that nothing in this class reads.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ChatPartnerView extends YButton {
    /*
     * +------+-------------------+
     * |      | Name          Date|
     * |      | Last Message   ( )|
     * +------+-------------------+
     */
    private final YTextView _icon;
    private final YTextView _title;
    private final YTextView _date;
    private final YTextView _lastMessage;
    private final YTextView _messagesCount;

    /**
     * Not read or set by anything in this class.
     */
    public Long partnerId;

    public ChatPartnerView(final Context context) {
        super(context);

        this.applyStyles("white_panel");

        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.CENTER);
        this.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        this.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(12));
        this.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1));

        _icon = new YTextView(context);
        this.appendChild(_icon);
        _icon.applyStyles("label.icon.icon36.lightgrey");
        _icon.setText(CommonUtils.toIcon("icon_user_child"));
        _icon.setWidth(LayoutUtils.dp(36));
        _icon.setHeight(LayoutUtils.dp(36));

        // Flex 1 makes the text column take all width left after the icon and its 12dp margin.
        YLayout contText = new YLayout();
        this.appendChild(contText);
        contText.setMargin(YogaEdge.LEFT, LayoutUtils.dp(12));
        contText.setFlex(1);
        contText.setFlexDirection(YogaFlexDirection.COLUMN);
        contText.setAlignItems(YogaAlign.STRETCH);

        YLayout line1 = new YLayout();
        contText.appendChild(line1);
        line1.setFlexDirection(YogaFlexDirection.ROW);

        _title = new YTextView(context);
        _title.applyStyles("label.form.caption");
        line1.appendChild(_title);
        _title.setFlex(1);


        _date = new YTextView(context);
        line1.appendChild(_date);
        _date.applyStyles("label.smaller.grey_light.alignRight");
        _date.setWidth(LayoutUtils.dp(120));
        // The 15dp margin keeps a space between the title and the date.
        _date.setMargin(YogaEdge.LEFT, LayoutUtils.dp(15));

        YLayout line2 = new YLayout();
        contText.appendChild(line2);
        line2.setFlexDirection(YogaFlexDirection.ROW);
        line2.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));

        _lastMessage = new YTextView(context);
        _lastMessage.applyStyles("label.smaller.grey_light");
        _lastMessage.getTextView().setMaxLines(1);
        // The last message is cut to one line and ends with an ellipsis when it overflows.
        _lastMessage.getTextView().setEllipsize(TextUtils.TruncateAt.END);
        line2.appendChild(_lastMessage);
        _lastMessage.setFlex(1);

        _messagesCount = new YTextView(context);
        // Values here are raw pixels, because TextView.setPadding takes pixels, while the other
        // sizes go through LayoutUtils.dp.
        _messagesCount.getTextView().setPadding(6, 0, 6, 0);
        _messagesCount.applyStyles("label.messagecount");
        line2.appendChild(_messagesCount);
        // The minimum width of 20dp with a fixed 20dp height gives a one-digit count a square
        // badge; longer counts make it wider.
        _messagesCount.setMinWidth(LayoutUtils.dp(20));
        _messagesCount.setHeight(LayoutUtils.dp(20));
        _messagesCount.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
    }

    public void setDate(final String value) {
        this._date.setText(value);
    }

    public void setIcon(final String value) {
        this._icon.setText(value);
    }

    public void setLastMessage(final String value) {
        this._lastMessage.setText(value);
    }

    /**
     * Null and zero both hide the badge; any other value is shown as its decimal text, so 12
     * becomes "12". The null check comes first because the zero comparison unboxes the Long.
     */
    public void setMessageCount(final Long messageCount) {
        if (messageCount == null || messageCount == 0) {
            _messagesCount.setDisplay(YogaDisplay.NONE);
            return;
        }

        _messagesCount.setText(messageCount.toString());
        _messagesCount.setDisplay(YogaDisplay.FLEX);
        _messagesCount.dirty();
    }

    public void setTitle(final String value) {
        this._title.setText(value);
        this._title.dirty();
    }
}
