/*
 * Shows one text line in an elevated box with a 60dp minimum height. InfoPath supplies the text
 * and a warning flag, and the flag switches the outer container between red and transparent.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class InfoCell extends BasicCell {

	private YTextView textLbl;

	/**
	 * A minimum height rather than a fixed one lets longer text make the row taller.
	 */
	public static void applyInfoRow(YLayout view) {
		view.setFlexDirection(YogaFlexDirection.ROW);
		view.setAlignItems(YogaAlign.CENTER);
		view.setMinHeight(LayoutUtils.dp(60));
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
	}

	public static void applyPadding(YLayout view) {
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
		view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(7));
	}

	public InfoCell(Context context) {
		super(context);

		// The 7dp padding on this outer container surrounds the elevated inner box. The warning
		// red is set on this container, not on the box that holds the text.
		cont.applyStyles(".shadowed");
		cont.view.setBackgroundColor(Color.TRANSPARENT);
		cont.configure(l -> applyPadding(l));

		YLayout infoBox = new YLayout(context);
		infoBox.applyStyles("event_cell.bgd");
		infoBox.view.setElevation(LayoutUtils.dp(2));
		infoBox.configure(l -> applyInfoRow(l));
		cont.appendChild(infoBox);

		textLbl = new YTextView(context);
		textLbl.applyStyles("label");
		infoBox.appendChild(textLbl);
	}

	/**
	 * The red background is set for a warning and cleared otherwise, so a recycled cell shows
	 * the colour of its current row.
	 */
	public void setValues(String text, boolean warning) {
		textLbl.setText(text);
		textLbl.dirty();
		if(warning) {
			cont.view.setBackgroundColor(Color.RED);
		} else {
			cont.view.setBackgroundColor(Color.TRANSPARENT);
		}
		cont.applyToChildren();
	}
}
