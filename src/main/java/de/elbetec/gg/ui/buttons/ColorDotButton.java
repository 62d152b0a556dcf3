/*
 * Builds a square color swatch button for a color picker, on the Button view that SimpleFormButton
 * creates. The constructor paints the background from the color string and keeps that string as
 * key. It centers either a fixed "X" label or a changeable icon label in the swatch. setActive
 * then switches the theme style and shows a check icon or blank text on that icon label.
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class ColorDotButton extends SimpleFormButton {
    private static final String TAG = "CheckboxViewRow:";
    /**
     * Holds the last value passed to setActive, and false before any call.
     */
    public Boolean isActive = false;
    public String key;
    private final YTextView iconLbl;

    public ColorDotButton(Context context,  String color, boolean noIcon){
        super(context);
        // The raw color string also serves as the identifier of this swatch.
        key = color;
        configure(v -> applyDotStyle((YLayout) v));

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // construction fails on a bad color.
        view.setBackgroundColor(Color.parseColor(color));

        applyStyles("button.colorpicker");

        iconLbl = new YTextView(context);
        iconLbl.setText("abc");
        iconLbl.applyStyles("label.icon.white.center");
        iconLbl.setAlignSelf(YogaAlign.CENTER);
        iconLbl.setWidthPercent(100f);

        YTextView x = new YTextView(context);
        x.setText("X");
        x.applyStyles("label.icon.white.center");
        x.setAlignSelf(YogaAlign.CENTER);
        x.setWidthPercent(100f);

        // Only one of the two labels joins the tree, so with noIcon true the text that later
        // setActive calls put on iconLbl is never displayed.
        if (noIcon) {
            appendChild(x);
        } else {
            appendChild(iconLbl);
        }
    }

    public ColorDotButton(Context context, String color){
        this(context, color,false);
    }
    public static void applyDotStyle(YLayout view) {
        layoutDot(view);
    }


    /**
     * Gives a fixed 48dp square with 8dp gaps to the right and below, so neighbouring swatches
     * space out, and centers the child label both ways.
     */
    private static void layoutDot(YLayout view) {
        view.setWidth(LayoutUtils.dp(48));
        view.setHeight(LayoutUtils.dp(48));

        view.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(8));
        view.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));

        view.setAlignItems(YogaAlign.CENTER);
        view.setJustifyContent(YogaJustify.CENTER);
    }

    public void setActive(boolean active){
        isActive = active;
        if (active) {
            applyStyles("button.colorpicker.active");
            iconLbl.setText(CommonUtils.toIcon("icon_check"));
        } else {
            applyStyles("button.colorpicker");
            iconLbl.setText("  ");
        }
    }
}
