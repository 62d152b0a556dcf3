/*
 * Creates a LegendCell for the legend row. setupView is not overridden here, and LegendCell takes
 * no per-row values.
 */
package de.elbetec.gg.home.slides.calendar;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.ListPath;

public class LegendPath extends ListPath {

	@Override
	public View createView(ViewGroup parent) {
		return new LegendCell(parent.getContext());
	}
    
}
