/*
 * Builds a 40 by 40 dp icon button with centered content; its caption is styled once in the
 * constructor and dimmed to half opacity between onDown and onUp.
 */
package de.elbetec.libs.layout;

import android.content.Context;

import com.facebook.yoga.YogaJustify;

public class Y32Button extends YTextButton {

    public Y32Button(Context context) {
        super(context);
        applyCaptionStyles("label.iconMaterial.bigIcon.colored");
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        layout.setWidth(LayoutUtils.dp(40));
        layout.setHeight(LayoutUtils.dp(40));
        layout.setJustifyContent(YogaJustify.CENTER);
    }

    @Override
    public void onDown() {
        captionLbl.view.setAlpha(0.5f);
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1f);
    }

}
