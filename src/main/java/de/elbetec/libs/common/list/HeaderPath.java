/*
 * Describes a list row that shows a title and an optional subtitle as a HeaderCell, and is neither
 * clickable nor long-clickable. The chained setCentered calls pick whether setupView centres the
 * cell's text.
 */
package de.elbetec.libs.common.list;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.views.HeaderCell;

public class HeaderPath extends ListPath {

	public String name;
	public String subtitle;
	public Boolean centered = false;

	public HeaderPath() {
		this.isClickable = false;
		this.isLongClickable = false;
	}

	public HeaderPath setCentered() {
		return setCentered(true);
	}

	public HeaderPath setCentered(Boolean centered) {
		this.centered = centered;
		return this;
	}

	public HeaderPath(String name, String subtitle) {
		this();
		this.name = name;
		this.subtitle = subtitle;
		// Only this constructor sets the type to "header". An item built with the no-arg
		// constructor keeps the class name as its type, so the adapter groups it under a separate
		// view type.
		type = "header";
	}

	@Override
	public View createView(ViewGroup parent) {
		return new HeaderCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof HeaderCell) {
			HeaderCell headerCell = (HeaderCell) view;
			headerCell.alignCenter(centered);
			headerCell.setTexts(name, subtitle);
		}
	}
}
