/*
 * Builds a month header row: a left chevron button, a centered title showing a month, and a right
 * chevron button. The constructor calls createUI, which applies the top_month_bar theme and builds
 * the row. setMonthTitle can then be called again to show another month.
 */
package de.elbetec.gg.ui.buttonBars;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TopMonthBar extends YLayout {

    private Context context;

    private YLayout row;

    /**
     * Public so callers can reach the chevrons and the title directly.
     */
    public IconButton iconLbl1;
    public YTextView titleLbl;
    public IconButton iconLbl2;

    public TopMonthBar(Context context){
        super(context);
        this.context = context;
        this.createUI();
    }

    private static void styleHeaderRow(YLayout row) {
        row.setHeight(LayoutUtils.dp(50));
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        row.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(19));
        row.setWidthPercent(100);
    }

    /**
     * Flex 1 lets the title take the width between the two chevrons, never less than 200dp.
     */
    private static void styleTitleContainer(YLayout titleContainer){
        titleContainer.setMinWidth(LayoutUtils.dp(200));
        titleContainer.setFlex(1f);

    }


    public void createUI(){

        Theme.getInstance().apply(this.view,"top_month_bar");

        row = new YLayout(context);
        this.appendChild(row);
        row.configure(TopMonthBar::styleHeaderRow);

        iconLbl1 = new IconButton(context,"button.icon_white");
        row.appendChild(iconLbl1);
        iconLbl1.setCaption(CommonUtils.toIcon("icon_chevron_left_big"));

        titleLbl = new YTextView(context);
        // titleLbl must be assigned before setMonthTitle, which writes into it. The title is set
        // once here from the current date, before the label is appended and styled.
        this.setMonthTitle(new Date());
        row.appendChild(titleLbl);
        titleLbl.applyStyles("label.header_small.center.white");
        titleLbl.configure(TopMonthBar::styleTitleContainer);


        iconLbl2 = new IconButton(context,"button.icon_white");
        row.appendChild(iconLbl2);
        iconLbl2.setCaption(CommonUtils.toIcon("icon_chevron_right_big"));

    }

    /**
     * The pattern MMMM yyyy gives the full German month name followed by the four-digit year, in
     * the device's default time zone, whatever the device language.
     */
    public void setMonthTitle(Date date){
        System.out.println("tmb: change month title");
        String title = DateHelper.format(date,"MMMM yyyy", Locale.GERMAN, TimeZone.getDefault());
        titleLbl.setText(title);
    }
}
