/*
 * Builds a list row that shows one date string as a small header on a transparent background.
 * DatePath creates it and fills it through setValues.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class DateCell extends BasicCell {

	private YTextView titleLbl;

	/**
	 * Moves the header 15dp down and 8dp in from the left. The container's own bottom margin is
	 * kept at 0 by applyBottomMargin.
	 */
	public static void applyTopMargin(YLayout view) {
		view.setMargin(YogaEdge.TOP, LayoutUtils.dp(15));
		view.setMargin(YogaEdge.LEFT, LayoutUtils.dp(8));
	}

	public static void applyBottomMargin(YLayout view) {
		view.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(0));
	}

	public DateCell(Context context) {
		super(context);

		cont.view.setBackgroundColor(Color.TRANSPARENT);
		cont.configure(l -> applyBottomMargin(l));

		titleLbl = new YTextView(context);
		titleLbl.applyStyles("label.header_small");
		titleLbl.configure(l -> applyTopMargin(l));

		cont.appendChild(titleLbl);
	}

	public void setValues(String date) {
		titleLbl.setText(date);
		titleLbl.dirty();
		cont.applyToChildren();
	}
}
