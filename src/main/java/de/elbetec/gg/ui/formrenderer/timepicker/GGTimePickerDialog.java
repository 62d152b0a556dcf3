package de.elbetec.gg.ui.formrenderer.timepicker;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker of the datepicker field: the platform dialog with the theme and 24-hour mode
 * the field passes in.
 */
public class GGTimePickerDialog extends TimePickerDialog {
  /**
   * All arguments go unchanged to the platform dialog; hourOfDay is 0 to 23.
   */
  public GGTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
    super(context, themeResId, listener, hourOfDay, minute, is24HourView);
  }
}
