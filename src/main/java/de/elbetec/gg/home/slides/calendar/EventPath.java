/*
 * Holds the data for one event row. createView builds an EventCell, and setupView hands event,
 * children and user to its setValues, so all three must be set before binding.
 */
package de.elbetec.gg.home.slides.calendar;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.list.ListPath;

import java.util.Date;
import java.util.List;

public class EventPath extends ListPath {
	public Event event;
	public List<String> children;
	public User user;
	public Date date;
	public int unreadMessages;
	public EventCell cell;
	
	@Override
	public View createView(ViewGroup parent) {
		EventCell row = new EventCell(parent.getContext());
		return row;
	}
	
	@Override
	public void setupView(View view) {
		// Views of any other type are left unchanged.
		if(view instanceof EventCell) {
			EventCell cell = (EventCell)view;
			cell.setValues(this.event, this.children, this.user);
		}
	}
    
}
