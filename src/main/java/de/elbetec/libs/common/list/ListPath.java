/*
 * Base row model for ListAdapter. Subclasses override createView to build a view and setupView to
 * fill it. The type string groups items into view types, and the flags tell the list whether the
 * row reacts to clicks.
 */
package de.elbetec.libs.common.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ListPath {

	public String type = "";
	public boolean isClickable = true;
	public boolean isLongClickable = false;
	public int recyclableId = 1;

	public ListPath() {
		// Defaults the type to the runtime class name, so each subclass forms its own view type
		// unless it overrides the type.
		type = this.getClass().getName();
	}

	public View createView(ViewGroup parent) {
		return null;
	}

	public void setupView(View view) {
	}

	public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
		setupView(view);
	}
}
