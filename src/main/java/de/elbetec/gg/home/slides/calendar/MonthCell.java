/*
 * Wraps a MonthView in a shadowed, padded card cell for a list, and sizes that cell to the number
 * of week rows in the shown month. Data comes in through setValues, which copies the dates and
 * event lists onto the view and asks it to redraw. calcSize reads the month stored there, so
 * setValues must run before it. Taps on the calendar reach callers through getSubject, which hands
 * out the view's own subject.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.model.Event;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import reactive.DateSubject;

import static de.elbetec.libs.layout.LayoutUtils.dp;
import static de.elbetec.libs.layout.LayoutUtils.hairline;

public class MonthCell extends BasicCell {

    public DateSubject subject = new DateSubject();
    private final YLayout monthLayout;
    private MonthView m_view;
    private Date currentDay;

    /**
     * Builds three nested layouts: the transparent, shadowed container with 7dp padding, a card
     * with elevation and 10dp padding, and the layout that hosts the month view.
     */
    public MonthCell(Context ctx) {
        super(ctx);

        cont.view.setBackgroundColor(Color.TRANSPARENT);
        cont.applyStyles(".shadowed");
        cont.configure(MonthCell::applyPaddingHorizontalVertical);

        YLayout baseLayout = new YLayout(ctx);
        baseLayout.applyStyles("event_card");
        baseLayout.view.setElevation(dp(2));
        cont.appendChild(baseLayout);
        baseLayout.configure(MonthCell::applyPaddingAll);

            m_view = new MonthView(ctx);
            monthLayout = new YLayout(m_view);
            baseLayout.appendChild(monthLayout);
            monthLayout.applyStyles("event_card");
    }


    public static void applyPaddingAll(YLayout l) {
        l.setPadding(YogaEdge.ALL, dp(10));
    }

    public static void applyPaddingHorizontalVertical(YLayout l) {
        l.setPadding(YogaEdge.HORIZONTAL, dp(7));
        l.setPadding(YogaEdge.VERTICAL, dp(7));
    }


    /**
     * Gives the month layout one square cell per weekday column for each week row, plus 20dp. With
     * width 700 and a five-week month that is floor(700 / 7) * 5 = 500 px plus dp(20). It then
     * lays out the root and applies the container's resulting height plus a hairline.
     */
    @Override
    public void calcSize(int width) {

        int rows = DateHelper.getNumberOfWeeksInMonth(this.currentDay, TimeZone.getDefault());
        int height = (int) (Math.floor(width / 7.0) * rows) + dp(20);

        monthLayout.setHeight(height);

        root.calculateLayout(width, dp(10));
        root.applyWithHeight((int) cont.getLayoutHeight() + hairline());

    }

    public DateSubject getSubject() {
        return m_view.subject;
    }

    /**
     * currentDay also picks which month the view draws and, through calcSize, how many rows are
     * measured.
     */
    public void setValues(Date currentDay, Date selectedDay, ArrayList<Event> currentEvents, ArrayList<Event> holidays) {
        this.currentDay = currentDay;
        m_view.currentDay = currentDay;
        m_view.selectedDay = selectedDay;
        m_view.currentEvents = currentEvents;
        m_view.holidays = holidays;
        m_view.invalidate();
    }
}
