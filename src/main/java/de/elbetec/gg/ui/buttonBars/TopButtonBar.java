/*
 * Builds a 50dp top toolbar row of icon buttons. From left to right it holds slot 1, a small
 * spinner overlaid on it, slot 2, a flexible spacer, then slots 5 and 3 and a hidden plus button
 * at the right edge. setBusy swaps slot 1 for the spinner, and setIcon changes the caption and
 * style of a slot chosen by number. The button fields are public, so callers can reach each slot
 * directly.
 */
package de.elbetec.gg.ui.buttonBars;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YLayout;

public class TopButtonBar extends YLayout {

    private Context context;
    private YLayout row;

    /**
     * Wraps the spinner so it can be sized, shown and hidden like the other layout children.
     */
    private final YLayout progress;


    public TopButtonBar(Context context){
        super(context);
        this.context = context;
        Theme.getInstance().apply(this.view,"top_button_bar");
        
        row = new YLayout();
        this.row.configure(TopButtonBar::styleHeaderRow);
        this.appendChild(row);

        iconLbl1 = new IconButton(context,"button.tb_icon");
        iconLbl1.setCaption(CommonUtils.toIcon(""));
        row.appendChild(iconLbl1);
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        // mutate gives this spinner its own drawable state, so the colour filter does not recolour
        // other progress bars sharing that drawable. The filter colour is read from the theme's
        // label.smaller.grey_light colour.
        Drawable mDrawable = spinner.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter( Theme.getInstance().getColorValue("label.smaller.grey_light", "color"), PorterDuff.Mode.SRC_IN);
        spinner.setProgressDrawable(mDrawable);
        progress = new YLayout(spinner);
        row.appendChild(progress);
        progress.setWidth(LayoutUtils.dp(25));
        progress.setHeight(LayoutUtils.dp(25));
        // The 25dp spinner with a -30dp left margin is pulled back over the area of iconLbl1, so
        // when setBusy hides iconLbl1 the spinner appears in its place.
        progress.setMargin(YogaEdge.LEFT,LayoutUtils.dp(-30));
        progress.hide();

        iconLbl2 = new IconButton(context,"button.tb_icon");
        iconLbl2.setCaption(CommonUtils.toIcon(""));
        iconLbl2.setMargin(YogaEdge.LEFT,LayoutUtils.dp(19));
        row.appendChild(iconLbl2);


        // This flex-1 spacer takes all free width, pushing slot 5, slot 3 and the plus button to
        // the right end of the row.
        YLayout flexCenter = new YLayout();
        flexCenter.setFlex(1f);
        row.appendChild(flexCenter);

        iconLbl5 = new IconButton(context,"button.tb_icon");
        iconLbl5.setCaption(CommonUtils.toIcon(""));
        iconLbl5.setMargin(YogaEdge.RIGHT,LayoutUtils.dp(19));
        row.appendChild(iconLbl5);


        iconLbl3 = new IconButton(context,"button.tb_icon");
        iconLbl3.setCaption(CommonUtils.toIcon(""));
        iconLbl3.setMargin(YogaEdge.RIGHT,LayoutUtils.dp(19));
        row.appendChild(iconLbl3);
        
        iconLblplus = new IconButton(context,"button.tb_icon");
        iconLblplus.setCaption(CommonUtils.toIcon("icon_add_filled"));
        // Starts hidden, and only setIcon with pos 4 shows it.
        iconLblplus.hide();
        row.appendChild(iconLblplus);
    }
    /**
     * true hides iconLbl1 and shows the overlaid spinner, and false reverses this. The other slots
     * are unaffected.
     */
    public void setBusy(boolean busy){
        if(busy){
            progress.show();
            iconLbl1.hide();
        } else {
            progress.hide();
            iconLbl1.show();
        }
    }
    /**
     * pos selects the slot: 1, 2, 3 and 5 map to the matching iconLbl field, and 4 maps to
     * iconLblplus, which is also made visible. Any other number changes nothing. An empty style
     * falls back to button.tb_icon, and style must not be null because equals is called on it.
     */
    public void setIcon(int pos,String icon,String style) {
        if (style.equals("")){
            style = "button.tb_icon";
        }
        switch (pos) {
            case 1:
                iconLbl1.setCaption(CommonUtils.toIcon(icon));
                iconLbl1.applyStyles(style);
                iconLbl1.dirty();

                break;
            case 2:
                iconLbl2.setCaption(CommonUtils.toIcon(icon));
                iconLbl2.applyStyles(style);
                iconLbl2.dirty();
                break;
            case 3:
                iconLbl3.setCaption(CommonUtils.toIcon(icon));
                iconLbl3.applyStyles(style);
                iconLbl3.dirty();
                break;
            case 4:
                iconLblplus.setCaption(CommonUtils.toIcon(icon));
                iconLblplus.applyStyles(style);
                iconLblplus.dirty();
                iconLblplus.show();
                break;
            case 5:
                iconLbl5.setCaption(CommonUtils.toIcon(icon));
                iconLbl5.applyStyles(style);
                iconLbl5.dirty();
                break;
        }
    }
    private static void styleHeaderRow(YLayout row) {
        row.setHeight(LayoutUtils.dp(50));
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        row.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(19));
        row.setWidthPercent(100);
    }


    /**
     * These fields are assigned in the constructor, and their on-screen order is 1, 2, 5, 3, plus.
     */
    public IconButton iconLbl1;

    public IconButton iconLbl2;

    public IconButton iconLbl3;

    public IconButton iconLblplus;

    public IconButton iconLbl5;


}
