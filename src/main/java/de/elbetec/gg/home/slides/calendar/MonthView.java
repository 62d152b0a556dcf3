/*
 * Custom view that draws a Monday-first month grid: a weekday header row, the day numbers,
 * coloured dots for events, grey discs for holidays and a ring around the selected day. onDraw
 * recomputes the cell size, the month's first day and last second, and the weekday column of day
 * 1, and stores them in fields. The marker methods and onTouchEvent then read those fields, so
 * touch handling relies on an earlier draw. Tapping a day stores it as selectedDay, redraws the
 * view and emits the date through subject.
 */
package de.elbetec.gg.home.slides.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import reactive.DateSubject;

import static de.elbetec.libs.layout.LayoutUtils.dp;

public class MonthView extends View {

    /**
     * Column of the first of the month, from 0 for Monday to 6 for Sunday, set in onDraw; day d of
     * the month sits at grid index firstDayPosition + d - 1.
     */
    private int firstDayPosition;
    private TextPaint text_color2 = new TextPaint();
    private static final TextPaint text_color1 = new TextPaint();
    private Paint paint = new Paint();
    private Paint click_paint = new Paint();
    private Paint event_paint = new Paint();
    private Paint holiday_paint = new Paint();
    /**
     * Side of a square grid cell in pixels, recomputed from the view width on each draw; it is 50
     * until the first draw.
     */
    private int cellSize = 50;

    public Date selectedDay;
    public Date currentDay;
    private Date firstDayOfMonth;
    private Date lastDayOfMonth;
    public ArrayList<Event> currentEvents;
    public ArrayList<Event> holidays;

    public Date today = new Date();

    public DateSubject subject = new DateSubject();

    private int green = Color.parseColor("#ABC900");
    private int transparent_green = Color.parseColor("#ABC90066");
    private int transparent_grey = Color.parseColor("#ececec");
    private int dark_grey = Color.parseColor("#d0d0d0");
    private int turquoise = Color.parseColor("#25BED3");
    private int red = Color.parseColor("#f00f00");


    public MonthView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);

        text_color1.setTypeface(Theme.getInstance().getFont("RobotoCondensed-Regular"));
        text_color1.setAntiAlias(true);
        text_color1.setTextSize(dp(16));
        text_color1.setColor(Color.parseColor("#A0A0A0"));
        text_color1.setTextAlign(Paint.Align.CENTER);

        text_color2.setTypeface(Theme.getInstance().getFont("RobotoCondensed-Regular"));
        text_color2.setAntiAlias(true);
        text_color2.setTextSize(dp(16));
        text_color2.setColor(Color.parseColor("#222222"));
        text_color2.setTextAlign(Paint.Align.CENTER);

        paint.setColor(green);
        paint.setStrokeWidth(dp(3));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        click_paint.setColor(green);

        event_paint.setStrokeWidth(dp(4));

        holiday_paint.setColor(transparent_grey);

    }

    /**
     * Splits the width minus 6 px into seven columns with integer division; a width of 706 gives
     * cells of 100.
     */
    private void calculateMeasurements() {
        cellSize = (int) Math.round((getWidth() - 6) / 7);
    }

    /**
     * Clears the times of start and end, skips events that lie wholly outside the month, clamps
     * the rest to the month's first and last day, and marks each day in between. For a span from
     * the 28th of the previous month to the 3rd, start becomes the 1st and days 1 to 3 are marked.
     */
    private void markEvent(Canvas canvas, Event event) {
        TimeZone tz = TimeZone.getDefault();
        Date start = DateHelper.clearTime(event.start, tz);
        Date end = DateHelper.clearTime(event.end, tz);

        // Last second of the month: one month after its first day, minus one second.
        Date end_of_month = DateHelper.addSeconds(DateHelper.addMonth(firstDayOfMonth, 1, tz), -1);
        if (end.before(firstDayOfMonth) || start.after(end_of_month))
            return;
        if (start.before(firstDayOfMonth))
            start = firstDayOfMonth;
        if (end.after(end_of_month))
            end = end_of_month;
        int color = dark_grey;

        // Events of this type are coloured by status. Status 0 or 4 gives red and status 2 dark
        // grey. Otherwise the colour is green when the last known user's id equals the event's
        // person, and turquoise when it does not. type must be non-null here.
        if (event.type.equals("umgang")) {
            Registry reg = Registry.getInstance();
            UserService uservice = reg.resolve(UserService.class);
            User user = uservice.lastKnownUser;
            Long owner_id = event.person;

            if (event.status == 0 || event.status == 4) {
                color = red;
            } else if (event.status == 2) {
                color = dark_grey;
            } else if (user != null && user.id != null && user.id.equals(owner_id)) {
                color = green;
            } else {
                color = turquoise;
            }
        }

        // The holiday type overrides the colour and switches the mark to a large disc behind the
        // day number.
        if (event.type.equals("holiday")) {
            color = transparent_grey;
        }

        int start_day = DateHelper.get(start, Calendar.DAY_OF_MONTH, tz);
        int end_day   = DateHelper.get(end, Calendar.DAY_OF_MONTH, tz);



         for (int i = start_day - 1; i < end_day; i++) {

            // Turns the zero-based day into a grid slot. With firstDayPosition 2, the 10th gives
            // index 11, row 1, column 4. Row 0 of the drawing is the weekday header, hence the row
            // + 1 in y, which is the baseline of that day's number.
            int day = firstDayPosition + i;
            final int row = day / 7;
            final int pos = day - row * 7;
            int x = (pos) * cellSize;
            int y = (row + 1) * cellSize + dp(15);


            event_paint.setColor(color);

            // Other dots sit 16dp below the number, offset from the cell centre by colour so that
            // up to four kinds fit side by side: red at -10.5dp, green at -3.5dp, turquoise at
            // +3.5dp and any other colour at +10.5dp.
            if (event.type.equals("holiday")) {
                canvas.drawCircle(x + (cellSize/2), y - dp(5), dp(15), event_paint);
            }
            else if (color == green) {
                canvas.drawCircle(x + (cellSize/2f) - dp(3.5f), y + dp(16), dp(3), event_paint);
            }
            else if (color == red) {
                canvas.drawCircle(x + (cellSize/2f) - dp(10.5f), y + dp(16), dp(3), event_paint);
            }
            else if (color == turquoise) {
                canvas.drawCircle(x + (cellSize/2f) + dp(3.5f), y + dp(16), dp(3), event_paint);
            }
            else {
                canvas.drawCircle(x + (cellSize/2f) + dp(10.5f), y + dp(16), dp(3), event_paint);
            }
        }

    }

    /**
     * Uses the same colouring and dot placement as markEvent, but for each [start, end] pair in
     * repetitions, without clearing times or treating holidays specially. A pair is drawn only
     * when at least one of its ends lies inside the month, and an end outside the month is clamped
     * to the first or last day.
     */
    private void markRepeatedEvent(Canvas canvas, Event event) {

        int color = dark_grey;

        if (event.type.equals("umgang")) {
            Registry reg = Registry.getInstance();
            UserService uservice = reg.resolve(UserService.class);
            User user = uservice.lastKnownUser;
            Long owner_id = event.person;

            if (event.status == 0 || event.status == 4) {
                color = red;
            } else if (event.status == 2) {
                color = dark_grey;
            } else if (user != null && user.id != null && user.id.equals(owner_id)) {
                color = green;
            } else {
                color = turquoise;
            }
        }

        // The colour is chosen first, but nothing is drawn when the event has no repetitions.
        if (event.repetitions == null)
            return;

        for (Date[] dates : event.repetitions) {


            TimeZone tz = TimeZone.getDefault();
            if (!DateHelper.isDateBetween(dates[0], firstDayOfMonth, lastDayOfMonth, true) && !DateHelper.isDateBetween(dates[1], firstDayOfMonth, lastDayOfMonth, true))
                continue;

            int start_day = DateHelper.get(dates[0], Calendar.DAY_OF_MONTH, tz);
            int end_day = DateHelper.get(dates[1], Calendar.DAY_OF_MONTH, tz);


            if (dates[0].before(firstDayOfMonth))
                start_day = DateHelper.get(firstDayOfMonth, Calendar.DAY_OF_MONTH, tz);
            if (dates[1].after(lastDayOfMonth))
                end_day = DateHelper.get(lastDayOfMonth, Calendar.DAY_OF_MONTH, tz);

            // Ensures the loop draws at least the end day.
            if (start_day > end_day)
                start_day = end_day;


             for (int i = start_day - 1; i < end_day; i++) {

                int day = firstDayPosition + i;
                final int row = day / 7;
                final int pos = day - row * 7;
                int x = (pos) * cellSize;
                int y = (row + 1) * cellSize + dp(15);


                event_paint.setColor(color);

                if (color == green) {
                    canvas.drawCircle(x + (cellSize / 2f) - dp(3.5f), y + dp(16), dp(3), event_paint);
                } else if (color == red) {
                    canvas.drawCircle(x + (cellSize / 2f) - dp(10.5f), y + dp(16), dp(3), event_paint);
                } else if (color == turquoise) {
                    canvas.drawCircle(x + (cellSize / 2f) + dp(3.5f), y + dp(16), dp(3), event_paint);
                } else {
                    canvas.drawCircle(x + (cellSize / 2f) + dp(10.5f), y + dp(16), dp(3), event_paint);
                }
            }
        }
    }


    /**
     * Draws the stroked green ring, 15dp in radius, centred 5dp above the baseline of the day's
     * number.
     */
    private void markSelected(Canvas canvas, Date date) {
        TimeZone tz = TimeZone.getDefault();
        int day = firstDayPosition + DateHelper.get(date, Calendar.DAY_OF_MONTH, tz) - 1;
        final int row = day / 7;
        final int pos = day - row * 7;
        canvas.drawCircle(pos*cellSize + (cellSize/2), (row + 1) * cellSize + dp(15) - dp(5), dp(15), paint);
    }

    private void markToday(Canvas canvas) {
        TimeZone tz = TimeZone.getDefault();
        int day = firstDayPosition + DateHelper.get(today, Calendar.DAY_OF_MONTH, tz) - 1;
        final int row = day / 7;
        final int pos = day - row * 7;
        canvas.drawCircle(pos*cellSize + (cellSize/2), (row + 1) * cellSize + dp(15) - dp(5), dp(15), paint);
    }

    /**
     * Drawing order matters: event and holiday marks come first, then the selection ring, and the
     * day numbers last so they stay readable on top of the discs.
     */
    @Override
    public void onDraw(Canvas canvas) {
        calculateMeasurements();

        String[] days = new String[] {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

        for (int i = 0; i <= 6; i++) {
            int x = i*cellSize + cellSize/2;
            canvas.drawText(days[i], x, dp(30), text_color1);
        }

        TimeZone tz = TimeZone.getDefault();

        Date firstDay = DateHelper.set(currentDay, Calendar.DAY_OF_MONTH, 1, tz);
        firstDay = DateHelper.clearTime(firstDay, tz);
        int daysofMonth = DateHelper.getAmountOfDaysInMonth(currentDay, tz);

        // Calendar numbers weekdays with Sunday as 1 and Monday as 2. Subtracting 2 therefore
        // gives Monday 0 through Saturday 5 and Sunday -1, which is remapped to column 6.
        int firstWeekDay = DateHelper.get(firstDay, Calendar.DAY_OF_WEEK, tz)- 2;

        if (firstWeekDay < 0)
            firstWeekDay = 6;

        this.firstDayOfMonth = firstDay;
        this.firstDayPosition = firstWeekDay;
        lastDayOfMonth = DateHelper.addSeconds(DateHelper.add(firstDay, Calendar.MONTH, 1, tz), -1);
        // Repeated events are drawn from their repetition pairs and all others from their own
        // start and end. Holidays go through markEvent, so those typed as holiday get the large
        // disc.
        if (currentEvents != null) {
            for (Event ev : currentEvents) {

                if (ev.repeated)
                    markRepeatedEvent(canvas, ev);
                else
                    markEvent(canvas, ev);
            }
        }
        if (this.holidays != null) {
            for (Event ev : holidays) {
                markEvent(canvas, ev);
            }
        }
        if (selectedDay != null) {
            markSelected(canvas, selectedDay);
        }

        if (today.after(firstDay) || today.equals(firstDay)) {
            if (today.before(lastDayOfMonth) || today.equals(lastDayOfMonth)) {
                // today is marked by the colour of its number below
            }
        }

        for (int i = 0; i < daysofMonth; i++) {
            int fd = i + firstWeekDay;
            final int row = fd / 7;
            final int pos = fd - row*7;


            // Today's number is drawn turquoise and bold only when today falls inside the shown
            // month and its grid slot matches this one. Every other number resets the shared paint
            // to dark and regular.
            boolean marked = (today.after(firstDay) || today.equals(firstDay)) && (today.before(lastDayOfMonth) || today.equals(lastDayOfMonth));
            int day = firstDayPosition + DateHelper.get(today, Calendar.DAY_OF_MONTH, tz) - 1;
            if (day == fd && marked) {
                text_color2.setColor(turquoise);
                text_color2.setTypeface(Theme.getInstance().getFont("RobotoCondensed-Bold"));
            }
            else {
                text_color2.setColor(Color.parseColor("#222222"));
                text_color2.setTypeface(Theme.getInstance().getFont("RobotoCondensed-Regular"));
            }

            String day_ = ((i + 1) < 10) ? ("" + (i + 1)) : "" + (i + 1);

            // Each number is centred in its column, with its baseline at (row + 1) * cellSize +
            // 15dp, the same y the markers are placed from.
            canvas.drawText(day_, (pos * cellSize) + cellSize / 2, (row + 1) * cellSize + dp(15), text_color2);
        }


    }


    /**
     * Consumes every touch event so the view keeps receiving the gesture; only ACTION_UP selects a
     * day.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            float y = event.getY();
            float x = event.getX();

            // Maps the tap to a grid cell using the cellSize from the last draw.
            int row = (int) Math.floor(y / cellSize);
            int pos = (int) Math.floor(x / cellSize);

            if (row < 0 || row > 6 || pos < 0 || pos > 6) {
                return true;
            }
            // Subtracts the header row and the leading empty columns. With cellSize 100 and
            // firstDayPosition 2, a tap at (450, 250) gives row 2, column 4 and index 9, which is
            // the 10th.
            int day_index = (row - 1) * 7 + pos - firstDayPosition;
            TimeZone tz = TimeZone.getDefault();

            Date newDay = DateHelper.addDays(firstDayOfMonth, (day_index), tz);

            Date lastDay = DateHelper.addSeconds(DateHelper.addMonth(firstDayOfMonth, 1, tz), -1);
            // Taps on the header or on blank leading or trailing cells land outside the month and
            // are ignored.
            if (!DateHelper.isDateBetween(newDay, firstDayOfMonth, lastDay, true))
                return true;

            selectedDay = newDay;

            invalidate();

            subject.emit(selectedDay);
        }

        return true;
    }

}
