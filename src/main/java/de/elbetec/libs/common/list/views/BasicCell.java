/*
 * Base list cell. It wraps a Yoga layout root with one content container that subclasses fill.
 * calcSize must run after the content changes, so the cell's height follows the content's measured
 * height.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;

public class BasicCell extends RelativeLayout {

	private static final String TAG = "BasicCell";
	protected YLayout root;
	protected YLayout cont;

	public BasicCell(Context context) {
		super(context);
		root = new YLayout(this);
		root.setOverflow(YogaOverflow.SCROLL);
		cont = new YLayout(context);
		root.appendChild(cont);
	}

	public void calcSize(int width) {
		// Lays out the root at the given width, then sets the cell height to the content's
		// computed height plus one hairline.
		root.calculateLayout(width, LayoutUtils.dp(10));
		root.applyWithHeight((int) cont.getLayoutHeight() + LayoutUtils.hairline());
	}
}
