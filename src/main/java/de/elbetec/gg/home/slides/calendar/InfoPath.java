/*
 * Binds text and a warning flag to an InfoCell. warning defaults to false, so rows that never set
 * it keep a transparent background.
 */
package de.elbetec.gg.home.slides.calendar;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class InfoPath extends ListPath {
	public String text;
	public boolean warning = false;

	@Override
	public View createView(ViewGroup parent) {
		return new InfoCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if(view instanceof InfoCell) {
			InfoCell row = (InfoCell)view;
			row.setValues(this.text, warning);
		}
	}

}
