/*
 * Renders a date or date-time form field as a tappable bar showing a caption, a formatted date
 * and, in date-time mode, a separate time label. Its state is the date field plus the shared
 * Calendar mc. Each picker dialog loads date into mc, and the listeners write only the picked
 * parts back into mc, rebuild date, store it in the form as a UTC "yyyyMMddHHmmss" string and
 * refresh the labels. applyField reads the mode, minimum and maximum properties and parses the
 * stored value back into date.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.formrenderer.FieldView;
import de.elbetec.gg.ui.formrenderer.timepicker.GGTimePickerDialog;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import functions.ClickEvents;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import observers.ClickSubscriber;

import reactive.ClickObservable;

public class DatepickerFieldView extends FieldView {
    private final YTextView input;
    private final YTextView timeInput;
    private final YTextView caption;
    /**
     * Current selection. It starts at construction time and is replaced only by the picker
     * listeners or by a parsed field value.
     */
    private Date date = Calendar.getInstance().getTime();
    private final Calendar mc;
    /**
     * The bounds default to the construction time, but they are passed to the date picker only
     * when the matching property key exists.
     */
    private Date minimumDate = Calendar.getInstance().getTime();
    private Date maximumDate = Calendar.getInstance().getTime();
    private Locale locale = null;
    private boolean isAllday = false;

    static public void styleFieldBar(YLayout view) {
        view.setFlexDirection(YogaFlexDirection.ROW);
        view.setAlignItems(YogaAlign.CENTER);
        view.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        view.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
    }

    static public void styleCaption(YLayout view) {
        view.setWidth(LayoutUtils.dp(100));
        view.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
    }

    public DatepickerFieldView(Field f, Context ctx) {
        super(f, ctx);
        // A locale property such as "de_DE" splits into language and country; a value without an
        // underscore is ignored. Locale.setDefault changes the process-wide default, which also
        // changes default-locale formatting everywhere else.
        if (f.properties.containsKey("locale")) {
            String lang_cntry = f.properties.get("locale");
            if (lang_cntry.contains("_")) {
                String[] test = lang_cntry.split("_");
                this.locale = new Locale(test[0], test[1]);
                Locale.setDefault(this.locale);
            }
        }
        // Only "date" and "dateTime" are recognised; any other mode value keeps the default of
        // showing the time.
        if (f.properties.containsKey("mode")) {
            if (f.properties.get("mode").equals("date")) {
                this.isAllday = true;
            } else if (f.properties.get("mode").equals("dateTime")) {
                this.isAllday = false;
            }
        }

        // mc is shared by both dialogs and both listeners, so it must be reloaded from date before
        // each dialog opens.
        mc = Calendar.getInstance();
        mc.setTime(new Date());
        mc.setTimeZone(TimeZone.getDefault());

        YButton fieldBar = new YButton(ctx);
        fieldBar.applyStyles("form.fieldBar");
        this.appendChild(fieldBar);
        fieldBar.configure(DatepickerFieldView::styleFieldBar);

        caption = new YTextView(ctx);
        caption.applyStyles("label.form.caption");
        caption.configure(DatepickerFieldView::styleCaption);
        fieldBar.appendChild(caption);

        input = new YTextView(ctx);
        input.setPadding(YogaEdge.ALL, 0.0F);
        input.setFlex(1.0F);
        input.setHeight(LayoutUtils.dp(32));
        input.applyStyles("text-field.alignRight");
        input.getTextView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        fieldBar.appendChild(input);

        timeInput = new YTextView(ctx);
        timeInput.setPadding(YogaEdge.ALL, 0.0F);
        timeInput.setMargin(YogaEdge.LEFT, 2.0F);
        timeInput.setHeight(LayoutUtils.dp(32));
        timeInput.applyStyles("text-field.alignRight");
        timeInput.getTextView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        fieldBar.appendChild(timeInput);

        // a click on the field bar opens the date picker
        ClickObservable<YButton> clicks = fieldBar.onClick();
        clicks.subscribe(new ClickSubscriber<YButton>(v -> openDatePicker(ctx, f, v), ClickEvents.ON_ERROR, ClickEvents.ON_COMPLETE));

        // The time label and its listener are set up once here, using the mode known at
        // construction. A zero width hides the label in all-day mode.
        if (!isAllday) {
            timeInput.setWidth(LayoutUtils.dp(48));

            timeInput.view.setOnClickListener(v -> {
                // Loading date first makes the dialog open on the stored time, and onTimeSet then
                // changes only the hour and minute, keeping the day.
                mc.setTime(date);
                int hour_of_day = mc.get(Calendar.HOUR_OF_DAY);
                int minute = mc.get(Calendar.MINUTE);
                GGTimePickerDialog pickerDialog = new GGTimePickerDialog(ctx, TimePickerDialog.THEME_HOLO_LIGHT, time_picker, hour_of_day, minute, true);
                pickerDialog.show();
            });
        } else {
            timeInput.setWidth(LayoutUtils.dp(0));
        }
    }

    public void openDatePicker(Context ctx, Field f, YButton b) {
        DatePickerDialog dialog;
        // The dialog opens on the stored day. Calendar.MONTH is zero-based, which is what
        // DatePickerDialog expects, so it is passed through unchanged.
        mc.setTime(date);
        int yy, mm, dd;
        yy = mc.get(Calendar.YEAR);
        mm = mc.get(Calendar.MONTH);
        dd = mc.get(Calendar.DAY_OF_MONTH);
        dialog = new DatePickerDialog(ctx, DatePickerDialog.THEME_HOLO_LIGHT, date_picker, yy, mm, dd);
        if (f.properties.containsKey("minimumDate")) {
            // The bounds are cut to the start of their day in the default time zone, so the picker
            // limits the choice by whole days.
            dialog.getDatePicker().setMinDate(DateHelper.clearTime(minimumDate, TimeZone.getDefault()).getTime());
        }
        if (f.properties.containsKey("maximumDate")) {
            // A maximum date also switches the field to all-day, which the next updateLabel
            // applies by hiding the time label.
            this.isAllday = true;
            dialog.getDatePicker().setMaxDate(DateHelper.clearTime(maximumDate, TimeZone.getDefault()).getTime());
        }
        dialog.show();
    }

    public final TimePickerDialog.OnTimeSetListener time_picker = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mc.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mc.set(Calendar.MINUTE, minute);
            date = mc.getTime();
            setValue();
            updateLabel();
        }
    };

    public final DatePickerDialog.OnDateSetListener date_picker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date parts change, so the previously chosen time of day survives; a stored
            // 14:30 stays 14:30 on the newly picked day.
            mc.set(Calendar.YEAR, year);
            mc.set(Calendar.MONTH, monthOfYear);
            mc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            date = mc.getTime();
            setValue();
            updateLabel();
        }
    };

    private void setValue() {
        Field f = getField();
        if (f != null) {
            // The stored value is always formatted in UTC, so its hour, or even its day, can
            // differ from what the labels show in the local zone.
            String value = DateHelper.format(date, "yyyyMMddHHmmss", DateHelper.timezone_UTC);
            f.getForm().setValue(f.name, value);
        }
    }

    private void updateLabel() {
        String label;
        String timeinput;
        // The configured locale is used when one was parsed; otherwise DateHelper's overload
        // without a locale is used.
        if (this.locale != null) {
            label = DateHelper.format(date, "EEE, dd. MMM yyyy", this.locale, TimeZone.getDefault());
            timeinput = DateHelper.format(date, "HH:mm", this.locale, TimeZone.getDefault());
        } else {
            label = DateHelper.format(date, "EEE, dd. MMM yyyy", TimeZone.getDefault());
            timeinput = DateHelper.format(date, "HH:mm", TimeZone.getDefault());
        }
        input.setText(label);
        if (!isAllday) {
            timeInput.setText(timeinput);
            timeInput.setWidth(LayoutUtils.dp(48));
        } else {
            timeInput.setWidth(LayoutUtils.dp(0));
        }
    }

    @Override
    public void applyField(boolean setCaptions, boolean setValues) {
        super.applyField(setCaptions, setValues);
        Field f = getField();
        if (f != null) {

            caption.setText(f.getNiceTitle());

            if (f.properties.containsKey("mode")) {
                if (f.properties.get("mode").equals("date")) {
                    this.isAllday = true;
                } else if (f.properties.get("mode").equals("dateTime")) {
                    this.isAllday = false;
                }
            }

            // The literal "today" and an unparsable value both fall back to the current moment.
            if (f.properties.containsKey("minimumDate")) {
                if (!f.properties.get("minimumDate").equals("today")) {
                    Date _mi = DateHelper.parse(f.properties.get("minimumDate"), "yyyyMMddHHmmss");

                    if (_mi != null) {
                        this.minimumDate = _mi;
                    } else {
                        this.minimumDate = new Date();
                    }
                } else {
                    this.minimumDate = new Date();
                }
            }
            if (f.properties.containsKey("maximumDate")) {
                this.isAllday = true;
                if (!f.properties.get("maximumDate").equals("today")) {
                    Date _maxi = DateHelper.parse(f.properties.get("maximumDate"), "yyyyMMddHHmmss");

                    if (_maxi != null) {
                        this.maximumDate = _maxi;
                    } else {
                        this.maximumDate = new Date();
                    }
                } else {
                    this.maximumDate = new Date();
                }
            }

            if (setValues) {
                String val = f.value;

                if (val != null) {
                    // The literal "unbegrenzt" is shown as raw text and resets date to now. The
                    // label keeps that text unless the parse below yields a date.
                    if (val.equals("unbegrenzt")) {
                        input.setText(f.value);
                        this.date = new Date(); //clear
                    }
                }

                // A value that does not parse leaves both date and the labels unchanged.
                Date tmp = DateHelper.parse(f.value, "yyyyMMddHHmmss");
                if (tmp != null) {
                    this.date = tmp;
                    updateLabel();
                }
            }
        }
    }

}
