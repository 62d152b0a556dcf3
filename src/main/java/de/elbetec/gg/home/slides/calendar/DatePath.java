/*
 * Binds a date string to a DateCell: createView builds the cell, and setupView copies date into it
 * and skips views of any other type.
 */
package de.elbetec.gg.home.slides.calendar;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class DatePath extends ListPath {
	public String date;
	
	@Override
	public View createView(ViewGroup parent) {
		return new DateCell(parent.getContext());
	}
	
	@Override
	public void setupView(View view) {
		if(view instanceof DateCell) {
			DateCell row = (DateCell)view;
			row.setValues(this.date);
		}
	}
    
}
