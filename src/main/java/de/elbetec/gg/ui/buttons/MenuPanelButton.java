/*
 * Builds a menu row button with a fixed-width icon label on the left and a text label filling the
 * rest, both styled directly through the Theme singleton. The three-argument constructor fills in
 * the icon glyph from an icon name and sets the text.
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YTextView;

public class MenuPanelButton extends YButton {
    private static final String TAG = "menu:";
    private final YTextView yIconLbl;
    private final YTextView yLabel;

    public MenuPanelButton(Context context) {
        super(context);

        setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(15));
        setAlignItems(YogaAlign.CENTER);
        setFlexDirection(YogaFlexDirection.ROW);

        yIconLbl = new YTextView(context);
        Theme.getInstance().apply(yIconLbl.view, "label.icon.green");
        yIconLbl.setMargin(YogaEdge.RIGHT, 11);
        yIconLbl.setWidth(LayoutUtils.dp(40));

        appendChild(yIconLbl);

        yLabel = new YTextView(context);
        Theme.getInstance().apply(yLabel.view, "label.menu");
        // Flex 1 lets the text take all the width left after the 40dp icon column, so the texts of
        // stacked rows start at the same position.
        yLabel.setFlex(1f);

        appendChild(yLabel);
    }

    public MenuPanelButton(Context context, String iconName, String label) {
        this(context);

        yIconLbl.setText(CommonUtils.toIcon(iconName));
        yLabel.setText(label);
    }
}
