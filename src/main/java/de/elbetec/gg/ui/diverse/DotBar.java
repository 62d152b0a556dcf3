/*
 * Shows one 10dp dot per page in a centered row and, as a ViewPager listener, restyles the dots
 * whenever a page is selected. Scroll callbacks are ignored, and the constructor starts with the
 * first dot active.
 */
package de.elbetec.gg.ui.diverse;

import androidx.viewpager.widget.ViewPager;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;

// row of dots marking the selected page of the pager
public class DotBar extends YLayout implements ViewPager.OnPageChangeListener {
    private int currentPosition = 0;

    public DotBar(int numberOnDots, Context context) {
        super(context);
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        // Each dot gets 5dp on both sides, so neighbouring dots sit 10dp apart.
        for (int i = 0; i < numberOnDots; i++) {
            YLayout dot = new YLayout(context);
            dot.setWidth(LayoutUtils.dp(10));
            dot.setHeight(LayoutUtils.dp(10));
            dot.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(5));
            dot.applyStyles("dotbar dot");
            appendChild(dot);
        }
        setActive(currentPosition);
    }

    /**
     * Walks the children in insertion order, so child i matches page i. For example, with three
     * dots and index 2 the third dot gets the active style and the others get the plain one. An
     * index outside the range leaves every dot plain.
     */
    private void setActive(int index) {
        int i = 0;
        for (YLayout dot : children) {
            if (i == index) {
                dot.applyStyles("dotbar.dot.active");
            } else {
                dot.applyStyles("dotbar.dot");
            }
            i++;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        setActive(position);
    }
}
