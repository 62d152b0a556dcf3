/*
 * Tests list items against a fixed start and end date, handing both to one of five range checks in
 * CalendarView, EditEventController or EventView chosen by mode.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.home.slides.event.EditEventController;
import de.elbetec.gg.home.slides.event.EventView;
import de.elbetec.gg.model.Event;
import de.elbetec.libs.utils.ListHelper;

import java.util.Date;

public final class DateEventFilter implements ListHelper.ListFilter {
   public final int amount;
   public final Date startDate;
   public final Date endDate;

   public DateEventFilter(Date start, Date end, int mode) {
      this.amount = mode;
      this.startDate = start;
      this.endDate = end;
   }

   @Override
   public final boolean isIncluded(Object event) {
      Date start = this.startDate;
      Date end = this.endDate;
      boolean included;
      // Modes 0, 2, 3 and the default treat the item as a Date array; only mode 1 expects an
      // Event. Any mode from 4 upward, or below 0, falls to EventView.isDateInRange.
      switch(this.amount) {
      case 0:
         included = CalendarView.repetitionOverlapsRange(start, end, (Date[])event);
         break;
      case 1:
         included = CalendarView.eventOverlapsRange(start, end, (Event)event);
         break;
      case 2:
         included = CalendarView.repetitionInRange(start, end, (Date[])event);
         break;
      case 3:
         included = EditEventController.isRepetitionInRange(start, end, (Date[])event);
         break;
      default:
         included = EventView.isDateInRange(start, end, (Date[])event);
      }

      return included;
   }
}
