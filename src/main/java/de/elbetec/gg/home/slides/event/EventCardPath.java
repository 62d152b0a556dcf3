/*
 * Serves as the list row model for an event card: it builds one EventCardCell up front, returns
 * that same cell as the row view, and copies its public fields into the cell when the list binds
 * the row. Callers fill the fields before binding, and later changes show only on the next bind.
 */
package de.elbetec.gg.home.slides.event;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

import java.util.Date;

public class EventCardPath extends ListPath {
    public EventCardCell cell;
    public String childNames;
    public String title;
    public Date start;
    public Date end;
    public String event_type;
    public String person;
    public String author;
    public Date createdAt;
    /**
     * Unless a caller changes them, a card shows its status bar with status 0 and is not deleted,
     * repeated or all-day.
     */
    public boolean statusBarRequired = true;
    public byte status = 0;
    public boolean deleted = false;
    public boolean repeated = false;
    public boolean allDay = false;
    public String frequency;
    public int interval;
    public Date until;
    public Long serverId;

    public EventCardPath(Context ctx) {
        this.cell = new EventCardCell(ctx);
    }

    @Override
    public View createView(ViewGroup parent) {
        // No view is inflated here and parent is ignored, so this path always hands out the cell
        // made in its constructor.
        return this.cell;
    }

    public u2.e_2 getSubject() {
        return cell.getSubject();
    }

    @Override
    public void setupView(View view) {
        // The view argument is ignored; the values always go to this path's own cell.
        this.cell.setValues( this.childNames, this.title, this.start, this.end, this.event_type, this.person, this.author, this.statusBarRequired, this.status, this.deleted, this.repeated, this.frequency, this.interval, this.until, this.allDay, this.createdAt );
    }
}
