/*
 * Builds a flexible area whose content scrolls vertically: an Android ScrollView wrapped as a flex
 * node, holding the column node panel, where callers add content.
 */
package de.elbetec.gg.ui.diverse;

import android.content.Context;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.YLayout;

// panel inside the scrollview container
public class ScrollViewWithPanel extends YLayout {
    public ScrollView scrollView;
    public YLayout panel;

    public ScrollViewWithPanel(Context context) {
        super(context);
        setFlex(1);

        scrollView = new ScrollView(context);

        YLayout scrollPanel = new YLayout(scrollView);
        scrollPanel.setFlex(1);
        scrollPanel.setOverflow(YogaOverflow.SCROLL);
        appendChild(scrollPanel);

        panel = new YLayout(context);
        scrollPanel.appendChild(panel);
        // The column stretches its children to full width and has a minimum height of 100% of its
        // parent, so short content still fills the visible area.
        panel.configure(v -> applyColumnLayout((YLayout)v));
    }

    private static void layoutColumn(YLayout view) {
        view.setFlexDirection(YogaFlexDirection.COLUMN);
        view.setAlignItems(YogaAlign.STRETCH);
        view.setMinHeightPercent(100f);
    }

    public static void applyColumnLayout(YLayout view) {
        layoutColumn(view);
    }

    public ScrollView getScrollView() {
        return scrollView;
    }
}
