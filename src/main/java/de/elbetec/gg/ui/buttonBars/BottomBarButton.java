/*
 * Builds one bottom-bar entry: a 100dp-wide column with an icon glyph, a label and a small red
 * badge placed absolutely near the top-right. The icon string is kept in icon and turned into a
 * glyph with CommonUtils.toIcon. setBadgeCount shows or hides the badge, and toggleHighlight swaps
 * icon and label between plain and highlighted styles.
 */
package de.elbetec.gg.ui.buttonBars;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class BottomBarButton extends YButton {

    /**
     * Holds the id that BottomBar.addButton passes in, which also serves as the icon name.
     */
    public String icon;

    private YTextView labelView;
    private YTextView iconView;
    private YTextView numberView;

    public BottomBarButton(Context mActivity, String icon, String label){
        super(mActivity);
        this.icon = icon;
        this.configure(BottomBarButton::styleButtonContainer);

        numberView = new YTextView(mActivity);
        this.appendChild(numberView);
        this.numberView.applyStyles("red_dot");
        // Placeholder text only: the badge starts hidden and gets its real number from
        // setBadgeCount.
        numberView.setText("99");
        numberView.configure(BottomBarButton::styleBadgeDot);
        numberView.hide();

        iconView = new YTextView(mActivity);
        this.appendChild(iconView);
        this.iconView.applyStyles("bottom_bar_icon");
        iconView.setWidth(LayoutUtils.dp(30));
        iconView.setHeight(LayoutUtils.dp(30));
        iconView.setText(CommonUtils.toIcon(icon));

        labelView = new YTextView(mActivity);
        this.labelView.applyStyles("bottom_bar_label");
        labelView.setText(label);

    }

    private static void styleButtonContainer(YLayout bb){
        bb.setAlignItems(YogaAlign.CENTER);
        bb.setFlexDirection(YogaFlexDirection.COLUMN);
        bb.setWidth(LayoutUtils.dp(100));
    }

    private static void styleBadgeDot(YLayout redDot){
        redDot.setWidth(LayoutUtils.dp(14));
        redDot.setHeight(LayoutUtils.dp(14));
        // ABSOLUTE positioning takes the badge out of the column flow, so it overlaps the icon
        // 20dp from the right edge instead of pushing the icon down.
        redDot.setPositionType(YogaPositionType.ABSOLUTE);
        redDot.setPosition(YogaEdge.TOP, LayoutUtils.dp(0));
        redDot.setPosition(YogaEdge.RIGHT, LayoutUtils.dp(20));
    }

    /**
     * Any positive count is shown as its decimal text, so 5 becomes "5". Zero or a negative count
     * hides the badge and leaves the old text in place.
     */
    public void setBadgeCount(int count){
        if(count>0){
            numberView.setText(""+count);
            numberView.show();
        } else {
            numberView.hide();
        }
    }

    /**
     * The else branch reapplies the plain style names, so a button that was highlighted returns to
     * its original look.
     */
    public void toggleHighlight(boolean highlight){
        if(highlight){
            iconView.applyStyles("bottom_bar_icon.highlighted");
            labelView.applyStyles("bottom_bar_label.highlighted");
        } else {
            iconView.applyStyles("bottom_bar_icon");
            labelView.applyStyles("bottom_bar_label");
        }
    }

}
