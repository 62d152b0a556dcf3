/*
 * Lays out a bottom navigation bar: a horizontal row of BottomBarButton items framed by a 1px
 * light-gray line above and below. addButton appends a button to the row, records it in buttons
 * under its id and folds its click source into clicks. setCurrent then highlights the button whose
 * id matches a page and stores that page on the controller when it is a MainController.
 */
package de.elbetec.gg.ui.buttonBars;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.RootController;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import f2.b_2;

import java.util.HashMap;
import java.util.Map;

public class BottomBar extends YLayout {

    /**
     * Null until the first addButton call. Each later call replaces it with b_2.h applied to the
     * previous value and the new button's onClick, so it should be read only after all buttons are
     * added.
     */
    public b_2 clicks;

    private Navigator navigator;
    private YLayout grayLineTop;
    private YLayout row;
    private YLayout grayLineBottom;

    public Map<String, BottomBarButton> buttons = new HashMap<>();

    public BottomBar(Navigator navigator) {

        super(navigator.controller);
        // navigator is assigned before any child is created because getContext, which supplies
        // each child layout's context, reads navigator.controller.
        this.navigator = navigator;
        this.applyStyles("bottom_bar");
        view.setElevation(LayoutUtils.dp(3));

        grayLineTop = new YLayout(this.getContext());
        grayLineTop.configure(BottomBar::styleTopGrayLine);
        this.appendChild(grayLineTop);

        row = new YLayout(this.getContext());
        this.appendChild(row);
        row.configure(BottomBar::styleRowBar);

        grayLineBottom = new YLayout(this.getContext());
        grayLineBottom.configure(BottomBar::styleBottomGrayLine);
        this.appendChild(grayLineBottom);


    }

    private static void styleRowBar(YLayout row){
        row.setMinHeight(LayoutUtils.dp(42));
        row.setPadding(YogaEdge.ALL, LayoutUtils.dp(12));
        // TOP is set after ALL, so the top padding becomes 14dp while the other edges keep 12dp.
        row.setPadding(YogaEdge.TOP, LayoutUtils.dp(14));
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        row.setJustifyContent(YogaJustify.SPACE_BETWEEN);
    }

    private static void styleTopGrayLine(YLayout top) {

        top.setHeight(1f);
        top.setWidthPercent(100);
        top.view.setBackgroundColor(Color.LTGRAY);
    }

    private static void styleBottomGrayLine(YLayout bottom){
        bottom.setHeight(1f);
        bottom.setWidthPercent(100);
        bottom.view.setBackgroundColor(Color.LTGRAY);
    }


    @Override
    public Context getContext() {
        return navigator.controller;
    }


    public void addButton(String id,String caption){
        YButton button = new BottomBarButton(this.getContext(), id, caption);
        row.appendChild(button);
        if (clicks == null) {
            clicks = button.onClick();
        } else {
            clicks = b_2.h(this.clicks, button.onClick());
        }
        // A repeated id replaces the map entry, but the earlier button stays in the row and in
        // clicks.
        buttons.put(id, (BottomBarButton) button);
    }

    /**
     * Highlights only the button whose id equals page and resets all others. An unknown page
     * leaves every button unhighlighted yet still becomes MainController.currentTab.
     */
    public void setCurrent(String page){


        for(Map.Entry<String, BottomBarButton> entry : buttons.entrySet()) {
            String key = entry.getKey();
            BottomBarButton button = entry.getValue();
            button.toggleHighlight(key.equals(page));
        }
        RootController controller = navigator.controller;
        if(controller instanceof MainController){
            MainController c = (MainController) controller;
            c.currentTab = page;
        }

    }


}
