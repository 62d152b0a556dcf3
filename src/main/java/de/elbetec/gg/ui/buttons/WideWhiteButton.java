/*
 * Extends GreenButton into a wider row with 17dp side padding, a 52dp minimum height and a
 * trailing icon label styled as originalStyle + "_icon".
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class WideWhiteButton extends GreenButton {
    private YTextView iconLbl;

    public WideWhiteButton(Context context, String style){
        super(context, style);

        //layout

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        setMinHeight(LayoutUtils.dp(52));
        // Flex 1 makes the caption fill the free width, which pushes the 30dp icon label to the
        // right end.
        label.setFlex(1);

        iconLbl = new YTextView(context);
        iconLbl.applyStyles(originalStyle + "_icon" );
        appendChild(iconLbl);
        iconLbl.setWidth(LayoutUtils.dp(30));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
    }

    public String getIcon(){
        // Reads back whatever text the icon label currently shows.
        return iconLbl.getTextView().getText().toString();
    }

    public void setIcon(String icon){
        iconLbl.setText(icon);
    }
}
