/*
 * Builds a section header: a row with a gray title and a small info icon button, and a gray
 * subtitle below. The info string only decides whether the button shows, since null hides it. The
 * button is exposed as iconButton so callers can hook it up. setSubtitle later replaces, shows or
 * hides the subtitle.
 */
package de.elbetec.gg.ui.diverse;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class InfoHeader extends YLayout {
    private YTextView subtitleLbl;
    public IconButton iconButton;

    public InfoHeader(Context context, String title, String subtitle, String info) {
        super(context);

        setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(15));
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));

        YLayout headerContainer = new YLayout();
        appendChild(headerContainer);

        headerContainer.setFlexDirection(YogaFlexDirection.ROW);

        YTextView h = new YTextView(context);
        h.applyStyles("label.header_gray");
        h.setText(title);
        // With flex 1 the title takes the free row width and pushes the info button to the right
        // edge. Its 35dp top margin sets the space above the text.
        h.configure(v -> applyBodyLayout((YLayout)v));

        headerContainer.appendChild(h);

        IconButton infoBtn = new IconButton(context, "button.tb_icon");

        infoBtn.setCaption( CommonUtils.toIcon("icon_info"));
        // Aligned to the end of the cross axis, the button sits at the bottom beside the title,
        // nudged 2dp down and 3dp right by negative margins.
        infoBtn.configure(d -> applyIconPlacement((YLayout)d));
        headerContainer.appendChild(infoBtn);
        // YogaDisplay.NONE removes the node from layout, so a hidden button takes no space.
        if (info == null) {
            infoBtn.setDisplay(YogaDisplay.NONE);
        }
        iconButton = infoBtn;

        YTextView s = new YTextView(context);
        s.applyStyles("label.gray");
        s.setText(subtitle);

        appendChild(s);
        s.configure(s1 -> InfoHeader.applyTopMarginLayout((YLayout)s1));

        if (subtitle == null) {
            s.setDisplay(YogaDisplay.NONE);
        }

        subtitleLbl = s;
    }

    private static void layoutBody(YLayout view) {
        view.setMargin(YogaEdge.TOP, LayoutUtils.dp(35));
        view.setFlex(1);
    }

    private static void layoutIconPlacement(YLayout view) {
        view.setAlignSelf(YogaAlign.FLEX_END);
        view.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(-2));
        view.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-3));
    }

    private static void layoutTopMargin(YLayout view) {
        view.setMargin(YogaEdge.TOP, LayoutUtils.dp(3));
    }

    public static void applyIconPlacement(YLayout view) {
        layoutIconPlacement(view);
    }

    public static void applyTopMarginLayout(YLayout view) {
        layoutTopMargin(view);
    }

    public static void applyBodyLayout(YLayout view) {
        layoutBody(view);
    }

    /**
     * Null hides the subtitle. Any other text is set, marked dirty so its size is measured again,
     * and shown.
     */
    public void setSubtitle(String text){
        if (text != null) {
            subtitleLbl.setText(text);
            subtitleLbl.dirty();
            subtitleLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        }
    }
}
