/*
 * Builds a full-width list row that shows a category name inside an elevated green panel, on a
 * transparent, shadow-styled outer container. The constructor sets up the fixed layout once.
 * setValues only swaps the label text and re-applies the layout, so one cell can be rebound to
 * different categories.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class CategoryCell extends BasicCell {
    private YTextView label;

    public CategoryCell(Context context) {
        super(context);
        cont.view.setBackgroundColor(Color.TRANSPARENT);

        cont.applyStyles(".shadowed");

        cont.configure((lc) -> {
            lc.setWidthPercent(100f);
            lc.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));
            lc.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(5));
        });
        YLayout container = new YLayout(context);
        container.applyStyles("green_panel");
        container.view.setElevation(LayoutUtils.dp(2));
        container.configure((lc) -> {
            lc.setHeight(LayoutUtils.dp(50));
            lc.setFlexDirection(YogaFlexDirection.ROW);
            lc.setAlignItems(YogaAlign.CENTER);
            lc.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        });
        cont.appendChild(container);

        label = new YTextView(context);
        label.applyStyles("green_panel.label");
        container.appendChild(label);
        // Flex grow and shrink let the label take the row's remaining width after its 12dp left
        // margin. A long name makes it narrow instead of pushing past the panel's 17dp side
        // padding.
        label.configure((lc) -> {
            lc.setMargin(YogaEdge.LEFT, LayoutUtils.dp(12));
            lc.setFlexShrink(1f);
            lc.setFlexGrow(1f);
        });
    }

    public void setValues(String catName) {
        label.setText(catName);
        label.dirty();
        cont.applyToChildren();
    }
}
