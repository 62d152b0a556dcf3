/*
 * Describes a non-clickable blank row whose height, 10 by default, is fixed when its SpacerCell is
 * created.
 */
package de.elbetec.libs.common.list;

import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.list.views.SpacerCell;

public class SpacerPath extends ListPath {

	public float height = 10;

	public SpacerPath() {
		isClickable = false;
		isLongClickable = false;
	}

	public SpacerPath(float height) {
		this();
		this.height = height;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new SpacerCell(parent.getContext(), this.height);
	}

	/**
	 * Left empty because the cell already got its height in createView, and a spacer has nothing
	 * to refill.
	 */
	@Override
	public void setupView(View view) {
	}
}
