/*
 * Lays out a block capped at 300dp wide and centered in its parent, with 17dp side padding and
 * 30dp bottom padding. The 15dp minimum height keeps some space even when the block is empty.
 */
package de.elbetec.gg.ui.diverse;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;

// container used to structure buttons vertically
public class ButtonGroup extends YLayout {
    private static final String TAG = "ButtonGroup:";

    public ButtonGroup() {
        setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        setMinHeight(LayoutUtils.dp(15));
        setMaxWidth(LayoutUtils.dp(300));
        setWidthPercent(100f);
        setAlignSelf(YogaAlign.CENTER);
    }
}
