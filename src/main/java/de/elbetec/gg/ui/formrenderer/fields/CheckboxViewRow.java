/*
 * Defines a tappable row that pairs a translated text label with a 32dp checkbox icon at the end;
 * the label flexes to fill the width. The row holds a key and a display value, and setActive
 * switches the icon. Click handling is left to the code that uses the row.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.gg.ui.buttons.SimpleFormButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class CheckboxViewRow extends SimpleFormButton {
    private static final String TAG = "CheckboxViewRow:";
    public String key;
    public String val;
    private final YTextView descLbl;
    private final YTextView iconLbl;
    /**
     * Boxed flag that starts false in the constructor and is changed by setActive; the icon
     * reflects it only through that method.
     */
    public Boolean isActive;

    public CheckboxViewRow(String key, String val, Context ctx) {
        super(ctx);
        this.key = key;
        this.val = val;
        this.isActive = false;

        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.CENTER);
        this.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        this.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(2));

        this.descLbl = new YTextView(ctx);
        this.descLbl.applyStyles("label.black");
        this.descLbl.setFlex(1.0F);
        this.descLbl.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
        this.descLbl.setText(CommonUtils.i18n(this.val));
        this.appendChild(this.descLbl);

        this.iconLbl = new YTextView(ctx);
        this.iconLbl.applyStyles("label.icon.form.checkbox_icon");
        this.iconLbl.setWidth(LayoutUtils.dp(32));
        this.iconLbl.setText(CommonUtils.toIcon("icon_unchecked_box"));

        this.appendChild(this.iconLbl);
    }

    /**
     * Updates the flag and the icon together; assigning isActive directly would leave the icon
     * showing the old state.
     */
    public void setActive(boolean b) {
        this.isActive = b;
        if (this.isActive) {
            this.iconLbl.setText(CommonUtils.toIcon("icon_checked_box"));
        } else {
            this.iconLbl.setText(CommonUtils.toIcon("icon_unchecked_box"));
        }
    }
}
