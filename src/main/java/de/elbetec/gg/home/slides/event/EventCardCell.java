package de.elbetec.gg.home.slides.event;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Disposables;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class EventCardCell extends BasicCell {

    public u2.d_2 subject = new u2.d_2();

    public u2.d_2 getSubject() {
        return this.subject;
    }

    private YLayout card;
    private YTextView titleLbl;
    private YTextView timeLbl1;
    private YTextView timeLbl2;
    private YTextView typeLbl;
    private YTextView personLbl;
    private YTextView authorLbl;
    private YLayout statusBar;
    private GreenButton declineButton, acceptButton, discussButton;
    private YTextView statusLbl;
    private YTextView childLbl;
    private YTextView timeLbl3;
    private YTextView timeLbl4;

    private Disposables disposables;

    public EventCardCell( Context ctx )
    {
        super(ctx);
        cont.view.setBackgroundColor(Color.TRANSPARENT);
        cont.applyStyles(".shadowed");
        // Outer padding of 7dp leaves room for the shadow drawn around the card.
        cont.configure((YLayout layout) -> {
            layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
            layout.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(7));
        });

        card = new YLayout(ctx);
        cont.appendChild(card);
        card.applyStyles("event_card");
        card.view.setElevation(LayoutUtils.dp(2));
        card.configure(EventCardCell::applyCardPadding);

        childLbl = new YTextView(ctx);
        childLbl.setText("");
        childLbl.applyStyles("label.table_cell");
        childLbl.configure(EventCardCell::setBottomMargin);
        card.appendChild(childLbl);

        titleLbl = new YTextView(ctx);
        titleLbl.setText("");
        titleLbl.applyStyles("label.header_small");
        titleLbl.configure(EventCardCell::setBottomGap);
        card.appendChild(titleLbl);

        timeLbl1 = new YTextView(ctx);
        timeLbl1.setText("");
        timeLbl1.applyStyles("label.table_cell");
        card.appendChild(timeLbl1);

        timeLbl2 = new YTextView(ctx);
        timeLbl2.setText("");
        timeLbl2.applyStyles("label.table_cell");
        timeLbl2.configure(EventCardCell::setBottomMargin);
        card.appendChild(timeLbl2);
        /**
         * Empty time label initially!
         */
        timeLbl3 = new YTextView(ctx);
        timeLbl3.setText("");
        timeLbl3.applyStyles("label.table_cell");
        timeLbl3.setDisplay(YogaDisplay.NONE);
        card.appendChild(timeLbl3);

        timeLbl4 = new YTextView(ctx);
        timeLbl4.setText("");
        timeLbl4.applyStyles("label.table_cell");
        timeLbl4.configure(EventCardCell::hideWithBottomMargin);
        card.appendChild(timeLbl4);

        typeLbl = new YTextView(ctx);
        typeLbl.setText("");
        typeLbl.applyStyles("label.table_cell.light");
        card.appendChild(typeLbl);

        personLbl = new YTextView(ctx);
        personLbl.setText("");
        personLbl.applyStyles("label.table_cell.light");
        personLbl.configure(EventCardCell::hideLayout);
        card.appendChild(personLbl);

        statusLbl = new YTextView(ctx);
        statusLbl.setText("");
        statusLbl.applyStyles("label.table_cell.light");
        statusLbl.configure(EventCardCell::hideLayout);
        card.appendChild(statusLbl);

        authorLbl = new YTextView(ctx);
        authorLbl.setText("");
        authorLbl.applyStyles("label.table_cell.light");
        authorLbl.configure(EventCardCell::hideLayout);
        card.appendChild(authorLbl);
/**
 * statusBar YLayout having 3 GreenButtons & 2 spacers
 */
        statusBar = new YLayout( ctx );
        statusBar.configure(EventCardCell::setStatusBarLayout);

        card.appendChild(statusBar);


        declineButton = new GreenButton(ctx, "button.gray");
        declineButton.setCaption(CommonUtils.i18n("event_decline"));
        // The tag is the status code this button stands for. changeButtonsStatus and buttonTag
        // both read it, so decline 2, accept 1 and discuss 4 must stay distinct.
        declineButton.view.setTag((byte) 2);
        statusBar.appendChild(declineButton);
        declineButton.configure(EventCardCell::growToFill);

        YLayout spacer1 = new YLayout(ctx);
        statusBar.appendChild(spacer1);
        spacer1.configure(EventCardCell::setSeparatorWidth);

        acceptButton = new GreenButton(ctx, "button.gray");
        acceptButton.setCaption(CommonUtils.i18n("event_accept"));
        acceptButton.view.setTag((byte) 1);
        statusBar.appendChild(acceptButton);
        acceptButton.configure(EventCardCell::growToFill);

        YLayout spacer2 = new YLayout(ctx);
        statusBar.appendChild(spacer2);
        spacer2.configure(EventCardCell::setSeparatorWidth);

        discussButton = new GreenButton(ctx, "button.green");
        discussButton.setCaption(CommonUtils.i18n("event_discuss"));
        discussButton.view.setTag((byte) 4);
        statusBar.appendChild(discussButton);
        discussButton.configure(EventCardCell::growToFill);


        /**
         * An Observable from 3 Observables
         */
        f2.b_2 declineClicks = this.declineButton.onClick();
        f2.b_2 acceptClicks = this.acceptButton.onClick();
        Objects.requireNonNull(acceptClicks, "other is null");
        // Decline and accept clicks are merged first, then discuss clicks are merged in, so one
        // stream carries clicks from all three buttons.
        f2.b_2 twoClicks = f2.b_2.h(declineClicks, acceptClicks);
        f2.b_2 discussClicks = this.discussButton.onClick();
        Objects.requireNonNull(discussClicks, "other is null");
        f2.b_2 allClicks = f2.b_2.h(twoClicks, discussClicks);
        // Each click is mapped to the pressed button's tag, which buttonTag also pushes into
        // subject, and delivery moves to the thread given by e2.c.a() before the empty consumer
        // runs.
        f2.b_2 tags = new n2.k_2(new n2.k_2(allClicks), button -> buttonTag((YButton) button), 1)
            .i(e2.c.a());
        // the tag is already forwarded to the subject in buttonTag
        tags.l(new m2.c(b -> ignoreValue((Byte) b), k2.b_2.e, k2.b_2.c));
    }

    static void ignoreValue(Byte tag) {
    }

    static void applyCardPadding(YLayout l) {
        l.setMinHeight(LayoutUtils.dp(100));
        l.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(30));
        l.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(25));
    }

    static void setBottomMargin(YLayout tv) {
        tv.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(3));
    }

    static void setBottomGap(YLayout tv) {
        tv.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(17));
    }

    static void hideWithBottomMargin(YLayout tv) {
        tv.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(3));
        tv.setDisplay(YogaDisplay.NONE);
    }

    static void hideLayout(YLayout tv) {
        tv.setDisplay(YogaDisplay.NONE);
    }

    static void setStatusBarLayout(YLayout l) {
        // Negative side and bottom margins let the button row extend into the card's 30dp and
        // 25dp padding.
        l.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(-20));
        l.setMargin(YogaEdge.TOP, LayoutUtils.dp(20));
        l.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(-10));
        l.setFlexDirection(YogaFlexDirection.ROW);
    }

    static void growToFill(YLayout l) {
        l.setFlexGrow(1);
        l.setFlexShrink(1);
    }

    static void setSeparatorWidth(YLayout l) {
        l.setWidth(LayoutUtils.dp(5));
    }

    /**
     * Pushes the button's tag into subject as a side effect and also returns it. The tag must be a
     * Byte, because the cast throws on any other type.
     */
    private Byte buttonTag(YButton button)
    {
        subject.k((byte) button.view.getTag());
        return (byte) button.view.getTag();
    }

    /**
     * Styles the button whose tag equals status green and the rest gray. A status matching no tag,
     * such as 0, leaves all three gray.
     */
    public void changeButtonsStatus(byte status)
    {
        for (GreenButton button : new GreenButton[]{ declineButton, acceptButton, discussButton}) {
            if ((byte)button.view.getTag() == status) {
                button.changeStyle("button.green");
            } else {
                button.changeStyle("button.gray");
            }
        }
    }

    public void setValues(String child, String title, Date _time1, Date _time2, String event_type, String person, String author, boolean statusBarRequired, byte status, boolean deleted, boolean repeat, String freq, int interval, Date until, boolean allDay, Date createdAt)
    {
        if (child != null) {
            this.childLbl.setText(child);
            this.childLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            this.childLbl.setDisplay(YogaDisplay.NONE);
        }
        this.childLbl.dirty();
        this.titleLbl.setText(title);
        this.titleLbl.dirty();
        // If either date is null, the time labels keep whatever text a previous call left in them.
        if (_time1 != null && _time2 != null) {
            Log.d("eec:", "" + _time1);
            if (allDay) {
                this.timeLbl1.setText("von " + DateHelper.format(_time1, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()) + " ganztägig");
                this.timeLbl1.dirty();
                timeLbl2.setText("bis " + DateHelper.format(_time2, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()) + " ganztägig");
                timeLbl2.dirty();
                // A same-day all-day event replaces the "von/bis" pair with a single "am" line and
                // hides timeLbl2. Multi-day events keep both lines.
                if (DateHelper.daysBetween(_time1, _time2) == 0L) {
                    this.timeLbl1.setText("am " + DateHelper.format(_time1, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()) + " ganztägig");
                    this.timeLbl1.dirty();
                    timeLbl2.setText("");
                    timeLbl2.setDisplay(YogaDisplay.NONE);
                    timeLbl2.dirty();
                }
            } else {
                this.timeLbl1.setText("von " + DateHelper.format(_time1, "EEEE, d. MMMM yyyy HH:mm", Locale.GERMAN, TimeZone.getDefault()));
                this.timeLbl1.dirty();
                timeLbl2.setText("bis " + DateHelper.format(_time2, "EEEE, d. MMMM yyyy HH:mm", Locale.GERMAN, TimeZone.getDefault()));
                timeLbl2.dirty();
            }
        }
        // An unknown freq, or repeat being false, leaves timeLbl3 and timeLbl4 untouched. Their
        // text and visibility from an earlier call stay in place.
        if (repeat && freq != null && !freq.isEmpty()) {
            switch (freq) {
                case "weekly":
                case "14days":
                    // An interval of 1 is shown without a number, so the text reads "every week"
                    // rather than "every 1. week". An interval of 3 gives "3.".
                    String every = String.valueOf(interval) + ".";
                    if (every.equals("1."))
                        every = "";
                    // generate days string: need to go till days_between()
                    String days = DateHelper.format(_time1, "EEEE", Locale.GERMAN, TimeZone.getDefault());
                    // Every weekday from start to end is listed. For example, a Monday start and
                    // Wednesday end gives "Montag, Dienstag, Mittwoch". This needs _time1 and
                    // _time2 to be non-null.
                    long diff = DateHelper.daysBetween(_time1, _time2);
                    if (diff != 0) {
                        for (int a = 1; a <= diff; a++) {
                            days = days + ", " + DateHelper.format(DateHelper.addDays(_time1, a), "EEEE", Locale.GERMAN, TimeZone.getDefault());
                        }
                    }
                    timeLbl3.setText(CommonUtils.i18n( "repeat_weekly", new String[]{every, days} ));
                    timeLbl3.setDisplay(YogaDisplay.FLEX);
                    timeLbl3.dirty();
                    // A null until leaves timeLbl4 hidden, or showing text from an earlier call.
                    if (until != null) {
                        timeLbl4.setText(CommonUtils.i18n("repetition_ends") + DateHelper.format(until, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
                        timeLbl4.setDisplay(YogaDisplay.FLEX);
                        timeLbl4.dirty();
                    }
                    break;
                case "daily":
                    String _every = String.valueOf(interval) + ".";
                    if (_every.equals("1."))
                        _every = "";
                    timeLbl3.setText(CommonUtils.i18n( "repeat_daily", new String[]{_every} ));
                    timeLbl3.setDisplay(YogaDisplay.FLEX);
                    timeLbl3.dirty();
                    if (until != null) {
                        timeLbl4.setText(CommonUtils.i18n("repetition_ends") + DateHelper.format(until, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
                        timeLbl4.setDisplay(YogaDisplay.FLEX);
                        timeLbl4.dirty();
                    }
                    break;
                case "yearly":
                    String _every_ = String.valueOf(interval) + ".";
                    if (_every_.equals("1."))
                        _every_ = "";
                    timeLbl3.setText(CommonUtils.i18n( "repeat_yearly", new String[]{_every_} ));
                    timeLbl3.setDisplay(YogaDisplay.FLEX);
                    timeLbl3.dirty();
                    if (until != null) {
                        timeLbl4.setText(CommonUtils.i18n("repetition_ends") +DateHelper.format(until, "EEEE, d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
                        timeLbl4.setDisplay(YogaDisplay.FLEX);
                        timeLbl4.dirty();
                    }
                    break;
            }
        }

        // event_type must not be null, because isEmpty and equals are called on it directly. Its
        // first letter is capitalised, so "umgang" becomes "Umgang".
        if (!event_type.isEmpty()) {
            typeLbl.setText(CommonUtils.i18n("event_type_label", new String[]{ event_type.substring(0, 1).toUpperCase() + event_type.substring(1) }));
            typeLbl.dirty();
        }

        // Only "umgang" events show the assignee line. A null person means the event is assigned
        // to the current user.
        if (event_type.equals("umgang") && person != null) {
            this.personLbl.setDisplay(YogaDisplay.FLEX);
            this.personLbl.setText(CommonUtils.i18n("event_assigned_to", new String[]{ person }));
        } else if (event_type.equals("umgang")) {
            this.personLbl.setDisplay(YogaDisplay.FLEX);
            this.personLbl.setText(CommonUtils.i18n("event_assigned_to_me"));
        } else {
            this.personLbl.setDisplay(YogaDisplay.NONE);
        }
        this.personLbl.dirty();

        // The status text shows only for "umgang" events that have no status bar. The key is built
        // from the number, so status 2 reads "event_status_2".
        this.statusLbl.setDisplay(YogaDisplay.NONE);
        if (statusBarRequired) {
            this.statusBar.setDisplay(YogaDisplay.FLEX);
        } else {
            this.statusBar.setDisplay(YogaDisplay.NONE);
            if (event_type.equals("umgang")){
                statusLbl.setDisplay(YogaDisplay.FLEX);
                statusLbl.setText(CommonUtils.i18n("event_status_" + status));
            }
        }
        this.statusLbl.dirty();
        changeButtonsStatus(status);

        this.authorLbl.setDisplay(YogaDisplay.FLEX);
        String _createdAt = "";
        if (createdAt != null) {
            _createdAt = " am " + DateHelper.format(createdAt, "d.MM.yyyy HH:mm");
        }
        if (author != null) {
            String createdBy = CommonUtils.i18n( "event_created_by", new String[]{ author } );
            this.authorLbl.setText(createdBy  + _createdAt);
        } else {
            this.authorLbl.setText(CommonUtils.i18n( "event_created_by_me" ) + _createdAt);
        }
        this.authorLbl.dirty();
        // A deleted card grays out all three buttons after changeButtonsStatus has run, which
        // overrides any green highlight.
        if (deleted) {
            this.card.applyStyles("event_card.deleted");
            for (GreenButton btn : new GreenButton[]{declineButton, acceptButton, discussButton}) {
                btn.changeStyle("button.gray");
            }
        }
        // Pushes the style changes down to the children. It runs last so that it sees every change
        // made above.
        cont.applyToChildren();
    }
}
