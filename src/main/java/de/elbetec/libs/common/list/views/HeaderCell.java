/*
 * A header cell that stacks a title above a subtitle in a transparent column with top padding.
 * setTexts hides whichever label gets null or empty text and shows the title in upper case.
 * alignCenter switches both labels between a plain style set and a centred one.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class HeaderCell extends BasicCell {

	private final YTextView titleLbl;
	private final YTextView subtitleLbl;

	/**
	 * Each label is shown with FLEX or removed from layout with NONE. It is then marked dirty so
	 * Yoga measures it again on the next layout pass. For example, a title "news" with a null
	 * subtitle shows only "NEWS".
	 */
	public void setTexts(String name, String subtitle) {
		if ((name == null) || name.isEmpty()) {
			titleLbl.setDisplay(YogaDisplay.NONE);
		} else {
			titleLbl.setDisplay(YogaDisplay.FLEX);
			titleLbl.setText(name.toUpperCase());
		}
		titleLbl.dirty();
		if ((subtitle == null) || subtitle.isEmpty()) {
			subtitleLbl.setDisplay(YogaDisplay.NONE);
		} else {
			subtitleLbl.setDisplay(YogaDisplay.FLEX);
			subtitleLbl.setText(subtitle);
		}
		subtitleLbl.dirty();
	}

	/**
	 * Builds the two texts from one key through CommonUtils.i18n: key "x" looks up "x_cap" for the
	 * title and "x_desc" for the subtitle.
	 */
	public void setTexts(String cap) {
		this.setTexts(CommonUtils.i18n(cap + "_cap"), CommonUtils.i18n(cap + "_desc"));
	}

	public HeaderCell(Context context) {
		super(context);
		cont.setFlexDirection(YogaFlexDirection.COLUMN);
		cont.setAlignItems(YogaAlign.STRETCH);
		cont.setPadding(YogaEdge.TOP, LayoutUtils.dp(25));
		cont.view.setBackgroundColor(Color.TRANSPARENT);
		titleLbl = new YTextView(context);
		cont.appendChild(titleLbl);
		titleLbl.setFlex(1);
		titleLbl.applyStyles("label.colored");
		subtitleLbl = new YTextView(context);
		cont.appendChild(subtitleLbl);
		subtitleLbl.setFlex(1);
		subtitleLbl.applyStyles("label.colored");
	}

	/**
	 * Both branches apply a full style set, so a cell first centred and then reused with false
	 * goes back to the default style.
	 */
	public void alignCenter(Boolean centered) {
		if (centered) {
			titleLbl.applyStyles("label.colored.centered");
			subtitleLbl.applyStyles("label.colored.centered");
		} else {
			titleLbl.applyStyles("label.colored");
			subtitleLbl.applyStyles("label.colored");
		}
	}
}
