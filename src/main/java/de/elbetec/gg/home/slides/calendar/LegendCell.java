/*
 * Shows a colour legend of four dots with translated captions and a close "x". Clicking the "x"
 * saves a preference and sends a "hide_legend" message through AppService. The cell never changes
 * its own visibility.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.gg.common.services.AppService;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class LegendCell extends BasicCell {

	public static void applyPadding(YLayout view) {
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
		view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(7));
	}

	public static void applyRowDirection(YLayout view) {
		view.setFlexDirection(YogaFlexDirection.ROW);
	}

	public static void applySpacedRow(YLayout view) {
		view.setFlexDirection(YogaFlexDirection.ROW);
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
		view.setJustifyContent(YogaJustify.SPACE_BETWEEN);
	}

	/**
	 * commit writes the flag synchronously before the message is sent, so a receiver that reads
	 * the preference already sees true.
	 */
	public static void onHideLegendClick(View v) {
		Log.d("hide_legend", "clicked");
		Filesystem.getSharedPreferences().edit().putBoolean("hide_legend", true).commit();

		Registry.getInstance().resolve(AppService.class).send(new RxParcel("hide_legend"));
	}

	/**
	 * The colour name sets both the dot's style "label.<color>" and the caption's key
	 * "<color>_legend". For example, "red" gives "label.red" and "red_legend".
	 */
	private YLayout createLegendPoint(String color, Context context) {
		YLayout t = new YLayout(context);
		t.configure(l -> applyRowDirection(l));

		YTextView point = new YTextView(context);
		point.setText("⬤");
		point.applyStyles("label."+color);
		t.appendChild(point);

		YTextView text = new YTextView(context);
		text.setText(CommonUtils.i18n(color+ "_legend"));
		text.applyStyles("label");
		t.appendChild(text);

		return t;
	}

	public LegendCell(Context context) {
		super(context);

		cont.view.setBackgroundColor(Color.TRANSPARENT);
		cont.configure(l -> applyPadding(l));

		YLayout t = new YLayout(context);
		t.configure(l -> applySpacedRow(l));
		cont.appendChild(t);

		// This group holds the four legend points. SPACE_BETWEEN on the parent row places it at
		// one end and the close "x" at the other.
		YLayout ct = new YLayout(context);
		t.appendChild(ct);
		ct.appendChild(createLegendPoint("red", context));
		ct.appendChild(createLegendPoint("green", context));
		ct.appendChild(createLegendPoint("turquoise", context));
		ct.appendChild(createLegendPoint("grey", context));

		YTextView close = new YTextView(context);
		close.applyStyles("label.header_gray");
		close.setText("x");
		t.appendChild(close);
		close.view.setOnClickListener((v) -> onHideLegendClick(v));
	}

}
