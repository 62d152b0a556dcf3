/*
 * Makes a GreenButton a 30dp square and lowers the minimum height from the parent's 44dp to 30dp.
 * The constructor without a style uses "button.icon".
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;

import de.elbetec.libs.layout.LayoutUtils;

public class IconButton extends GreenButton {
    private String originalStyle;

    public IconButton(Context context, String style){
        super(context, style);

        setWidth(LayoutUtils.dp(30));
        setHeight(LayoutUtils.dp(30));
        setMinHeight(LayoutUtils.dp(30));
    }

    public IconButton(Context context){
        this(context, "button.icon");
    }
}
