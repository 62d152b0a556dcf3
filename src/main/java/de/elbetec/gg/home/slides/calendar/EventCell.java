/*
 * Renders one calendar event as a shadowed card. The card has a date column, a narrow status bar,
 * a content column with an optional children line and the title, and a chat icon with an unread
 * badge. The constructor builds the view tree once. EventPath calls setValues for each bound row,
 * and on every call setValues sets or hides each label and restyles the bar and the box, so a
 * recycled cell keeps nothing of its previous event.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.diverse.LabelWithPadding;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class EventCell extends BasicCell {

	private YTextView childLbl;
	private YTextView startLbl;
	private YTextView endLbl;
	private YTextView mgsLbl;
	private YTextView titleLbl;
	/**
	 * A 4dp bar between the date and content columns; setValues picks its style from the event's
	 * type, status, owner and deletion state.
	 */
	private YLayout s_bar;
	private YLayout eventBox;
	/**
	 * Unread-count badge, hidden by applyHiddenBadge until setValues finds a count above zero.
	 */
	private LabelWithPadding unreadmsgLbl;

	public static void applyRowLayout(YLayout view) {
		view.setFlexDirection(YogaFlexDirection.ROW);
		view.setAlignItems(YogaAlign.STRETCH);
		view.setHeight(LayoutUtils.dp(60));
	}

	public static void applyPadding(YLayout view) {
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
		view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(7));
	}

	public static void applyDateColumn(YLayout view) {
		view.setWidth(LayoutUtils.dp(60));
		view.setFlexDirection(YogaFlexDirection.COLUMN);
		view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
	}

	public static void applyBarWidth(YLayout view) {
		view.setWidth(LayoutUtils.dp(4));
	}

	/**
	 * Flex 1 gives this column the width left by the two fixed 60dp columns and the 4dp bar, and
	 * the 60dp minimum stops it from collapsing.
	 */
	public static void applyContentColumn(YLayout view) {
		view.setFlex(1);
		view.setMinWidth(LayoutUtils.dp(60));
		view.setFlexDirection(YogaFlexDirection.COLUMN);
		view.setAlignItems(YogaAlign.STRETCH);
		view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(12));
		view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
	}

	public static void applyCenteredRow(YLayout view) {
		view.setWidth(LayoutUtils.dp(60));
		view.setAlignItems(YogaAlign.CENTER);
		view.setJustifyContent(YogaJustify.CENTER);
		view.setFlexDirection(YogaFlexDirection.ROW);
	}

	public static void applyHiddenBadge(YLayout view) {
		view.setDisplay(YogaDisplay.NONE);
		view.setMinWidth(LayoutUtils.dp(20));
		view.setHeight(LayoutUtils.dp(20));
		view.setPosition(YogaEdge.RIGHT, LayoutUtils.dp(10));
		view.setPosition(YogaEdge.TOP, LayoutUtils.dp(-10));
	}

	public EventCell(Context context) {
		super(context);

		cont.applyStyles(".shadowed");
		cont.view.setBackgroundColor(Color.TRANSPARENT);
		cont.configure(l -> applyPadding(l));

		eventBox = new YLayout(context);
		eventBox.applyStyles("event_cell.bgd");
		eventBox.view.setElevation(LayoutUtils.dp(2));
		eventBox.configure(l -> applyRowLayout(l));
		cont.appendChild(eventBox);

		YLayout dateRow = new YLayout(context);
		dateRow.configure(l -> applyDateColumn(l));
		eventBox.appendChild(dateRow);

		startLbl = new YTextView(context);
		startLbl.applyStyles("label.table_cell.center");
		startLbl.setText("-");
		dateRow.appendChild(startLbl);

		endLbl = new YTextView(context);
		endLbl.setText("-");
		endLbl.applyStyles("label.table_cell.center");
		dateRow.appendChild(endLbl);

		s_bar = new YLayout(context);
		s_bar.applyStyles("event_cell.gr");
		s_bar.configure(l -> applyBarWidth(l));
		eventBox.appendChild(s_bar);

		YLayout mainRow = new YLayout(context);
		mainRow.configure(l -> applyContentColumn(l));
		eventBox.appendChild(mainRow);

		childLbl = new YTextView(context);
		childLbl.applyStyles("label.table_cell.light");
		childLbl.setDisplay(YogaDisplay.NONE); //init_hide
		mainRow.appendChild(childLbl);

		titleLbl = new YTextView(context);
		// Long titles stop after two lines and end in an ellipsis, so they stay inside the card's
		// fixed 60dp height.
		titleLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
		titleLbl.getTextView().setMaxLines(2);
		titleLbl.applyStyles("label.table_cell");
		mainRow.appendChild(titleLbl);

		YLayout iconRow = new YLayout(context);
		iconRow.configure(l -> applyCenteredRow(l));
		eventBox.appendChild(iconRow);

		mgsLbl = new YTextView(context);
		mgsLbl.setText(CommonUtils.toIcon("icon_chat"));
		mgsLbl.applyStyles("label.icon.icon30.lightgrey");
		mgsLbl.setPosition(YogaEdge.RIGHT, LayoutUtils.dp(-3));
		iconRow.appendChild(mgsLbl);

		unreadmsgLbl = new LabelWithPadding(context);
		unreadmsgLbl.paddingLeft = 6;
		unreadmsgLbl.paddingRight = 6;
		unreadmsgLbl.applyStyles("label.messagecount");
		iconRow.appendChild(unreadmsgLbl);
		unreadmsgLbl.configure(l -> applyHiddenBadge(l));
	}

	public void setValues(Event event, List<String> children, User user) {
		// Both ends become day-plus-German-month strings in the default time zone, with no year.
		// The branches below compare these strings, not the instants, so two times on the same day
		// give equal strings.
		String start = DateHelper.format(event.start, "dd.MMM", Locale.GERMAN, TimeZone.getDefault());
		String end  = DateHelper.format(event.end, "dd.MMM", Locale.GERMAN, TimeZone.getDefault());

		// Holidays come first: the notes go in the start label and the chat icon is blanked.
		// event.type must not be null, because equals is called on it.
		if(event.type.equals("holiday")){
			startLbl.setText(event.notes);
			endLbl.setText("");
			mgsLbl.setText("");
			mgsLbl.dirty();
		}else if(!start.equals(end)){
			if(event.repeated) {
				startLbl.setText("mehr-");
				endLbl.setText("tägig");
			}
			else {
				startLbl.setText("bis");
				endLbl.setText(end);
			}
			mgsLbl.setText(CommonUtils.toIcon("icon_chat"));
			mgsLbl.dirty();
		}else if(event.allDay){
			startLbl.setText("ganz-");
			endLbl.setText("tägig");
			mgsLbl.setText(CommonUtils.toIcon("icon_chat"));
			mgsLbl.dirty();
		}else {
			// A timed single-day event, for example from 09:30 to 11:00, shows "09:30" over
			// "11:00", formatted in the default time zone.
			startLbl.setText(DateHelper.format(event.start, "HH:mm", TimeZone.getDefault()));
			endLbl.setText(DateHelper.format(event.end, "HH:mm", TimeZone.getDefault()));
			mgsLbl.setText(CommonUtils.toIcon("icon_chat"));
			mgsLbl.dirty();
		}



		// An empty list joins to "" and hides the line. A list such as [A, B] shows "A, B".
		String kids = TextUtils.join(", ", children);
		if(kids != null && !kids.equals("")) {
			childLbl.setText(kids);
			childLbl.setDisplay(YogaDisplay.FLEX);
		}else{
			childLbl.setDisplay(YogaDisplay.NONE);
		}
		childLbl.dirty();

		titleLbl.setText(event.title);
		titleLbl.dirty();

		// Only "umgang" events get a status colour: status 0 or 4 gives red, and 2 gives gray. Any
		// other status gives "event_cell.gr" if event.person equals user.id, otherwise
		// "event_cell.tu". Objects.equals accepts a null person, but user itself must not be null.
		if(event.type.equals("umgang")) {
			if(event.status == 0 || event.status == 4) {
				s_bar.applyStyles("event_cell.red");
			} else if(event.status == 2) {
				s_bar.applyStyles("event_cell.gray");
			} else {
				if (Objects.equals(event.person, user.id)) {
					s_bar.applyStyles("event_cell.gr");
				} else {
					s_bar.applyStyles("event_cell.tu");
				}
			}
		}else{
			s_bar.applyStyles("event_cell.gray");
		}

		// A zero or negative count hides the badge; its old text stays but is not displayed.
		int messageCount = event.unreadMessages;
		if(messageCount>0) {
			unreadmsgLbl.setText(Integer.toString(messageCount));
			unreadmsgLbl.setDisplay(YogaDisplay.FLEX);
			unreadmsgLbl.dirty();
		}else{
			unreadmsgLbl.setDisplay(YogaDisplay.NONE);
		}

		// && binds tighter than ||, so this reads as (not deleted and deletedByPartner is 0) or
		// holiday, and holidays always keep the normal background. For deleted events, the gray
		// set here replaces the bar colour chosen above, which depends on this block running after
		// the status block.
		if(!event.deleted && event.deletedByPartner==0 || event.type.equals("holiday")) {
			eventBox.applyStyles("event_cell.bgd");
		} else{
			s_bar.applyStyles("event_cell.gray");
			eventBox.applyStyles("event_cell.deleted");
		}

		cont.applyToChildren();
	}
}
