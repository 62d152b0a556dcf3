/*
 * List entry for the month calendar: it holds the dates and event lists and pushes them into one
 * MonthCell, which the constructor builds.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.model.Event;
import de.elbetec.libs.common.list.ListPath;

import java.util.ArrayList;
import java.util.Date;

import reactive.RangeMatcher;

public class MonthPath extends ListPath {

    public Date currentDay;
    public Date selectedDay;
    public ArrayList<Event> currentEvents;
    public ArrayList<Event> holidays;
    public MonthCell cell;

    public MonthPath(Context context) {
        cell = new MonthCell(context);
    }


    /**
     * Returns the same cell on every call, so this path owns a single view.
     */
    @Override
    public View createView(ViewGroup container) {
        return cell;
    }

    /**
     * Ignores the passed view and copies the public fields into the owned cell.
     */
    @Override
    public void setupView(View view) {
        cell.setValues(currentDay, selectedDay, currentEvents, holidays);
    }


    /**
     * Only redraws; changed fields reach the view through setupView.
     */
    public void applyDates() {
        cell.invalidate();
    }

    public RangeMatcher getSubject() {
        return cell.getSubject();
    }
}
