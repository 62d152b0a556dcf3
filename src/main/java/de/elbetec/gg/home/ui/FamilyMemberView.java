/*
 * Shows a family member as a tappable row: a 36dp leading icon, a column with the name and an
 * optional grey second line, and a 36dp trailing icon. Each child's style name is the style passed
 * to the constructor plus a suffix such as .icon or .label, with white_panel as the default. The
 * setters change the text of one child and mark it dirty, and the getters read the current text
 * back from the views, so the views themselves hold the displayed state. memberId, type and
 * isDeleted are plain public fields kept for callers.
 */
package de.elbetec.gg.home.ui;

import static de.elbetec.libs.layout.LayoutUtils.dp;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class FamilyMemberView extends YButton {
    private YTextView _icon;
    private YTextView _icon2;
    private YTextView label;
    private YTextView label2;
    public Long memberId;
    /**
     * Defaults to child, matching the child icon that loadUI shows at first.
     */
    public String type = "child";
    public boolean isDeleted = false;

    public FamilyMemberView(Context context) {
        this(context, "white_panel");
    }

    public FamilyMemberView(Context context, String extraStyleName) {
        super(context);
        loadUI(extraStyleName);
    }


    private void loadUI(String extraStyleName) {
        this.applyStyles(extraStyleName);

        this.configure(lc -> {
            lc.setFlexDirection(YogaFlexDirection.ROW);
            lc.setAlignItems(YogaAlign.CENTER);
            lc.setPadding(YogaEdge.HORIZONTAL, dp(17));
            lc.setPadding(YogaEdge.VERTICAL, dp(6));
            lc.setMargin(YogaEdge.BOTTOM, dp(1));
        });

        _icon = new YTextView(this.getContext());
        this.appendChild(_icon);
        _icon.applyStyles(extraStyleName + ".icon");
        this.setIcon(CommonUtils.toIcon("icon_user_child"));
        _icon.setWidth(dp(36));
        _icon.setHeight(dp(36));

        YLayout cont = new YLayout(this.getContext());
        cont.configure(lc -> {
            lc.setFlexDirection(YogaFlexDirection.COLUMN);
            // Flex 1 lets the text column take the width left between the two icons, which keeps
            // the trailing icon at the right edge.
            lc.setFlex(1f);
            lc.setMargin(YogaEdge.LEFT, dp(12));
        });
        this.appendChild(cont);

        label = new YTextView(this.getContext());
        label.applyStyles(extraStyleName + ".label");
        cont.appendChild(label);

        label2 = new YTextView(this.getContext());
        label2.applyStyles(extraStyleName + ".label.grey");
        // The second line starts hidden and is shown only when setChildConnected gets a non-empty
        // value.
        label2.setDisplay(YogaDisplay.NONE);
        cont.appendChild(label2);

        _icon2 = new YTextView(this.getContext());
        this.appendChild(_icon2);
        _icon2.applyStyles(extraStyleName + ".icon");
        _icon2.setWidth(dp(36));
        _icon2.setHeight(dp(36));
    }


    /**
     * Reads the trailing icon's text, which is the same view that setPartnerConnected writes.
     */
    public String getChildConnected() {
        return _icon2.getTextView().getText().toString();
    }

    public String getIcon() {
        return _icon.getTextView().getText().toString();
    }

    public String getText() {
        return label.getTextView().getText().toString();
    }

    public void setChildConnected(String string) {
        // The argument must not be null, since equals is called on it. An empty string hides the
        // second line; any other value, say N, shows verbunden mit N.
        if(string.equals("")) {
            this.label2.setDisplay(YogaDisplay.NONE);
        } else {
        this.label2.setDisplay(YogaDisplay.FLEX);
            label2.setText("verbunden mit " + string);
        }
        this.label2.dirty();
    }

    public void setIcon(String string) {
        this._icon.setText(string);
        this._icon.dirty();
    }

    public void setPartnerConnected(String string) {
        this._icon2.setText(string);
        this._icon2.dirty();
    }

    public void setText(String string) {
        this.label.setText(string);
        this.label.dirty();
    }
}
