/*
 * A transparent, unpadded cell whose content height is the given value converted with
 * LayoutUtils.dp.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutUtils;

public class SpacerCell extends BasicCell {

	public SpacerCell(Context context, float h) {
		super(context);
		cont.view.setBackgroundColor(Color.TRANSPARENT);
		cont.setPadding(YogaEdge.ALL, 0);
		cont.setHeight(LayoutUtils.dp(h));
	}
}
