/*
 * Routes one event to a CalendarView handler chosen by the mode fixed at construction, casting the
 * event to the type that handler takes. The same object can also act as a mapper through apply,
 * which always loads the events for a month from a parcel, whatever the mode.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YButton;

import i2.d_2;

import java.util.Date;

public final class CalendarCallback implements i2.c, d_2 {
   /**
    * Mode set once by the constructor; it picks the branch in b and never changes afterwards.
    */
   public final int amount;

   public CalendarCallback(CalendarView view, int mode) {
      this.amount = mode;
      this.view = view;
   }

   @Override
   public void b(Object event) {
      switch(this.amount) {
      case 0:
         CalendarView.onCleanRefreshDone(this.view, (Long)event);
         break;
      case 1:
         CalendarView.onCleanRefreshError(this.view, (Throwable)event);
         break;
      case 2:
         CalendarView.onStateParcel(this.view, (RxParcel)event);
         break;
      case 3:
         CalendarView.onRefreshRequested(this.view, (RxParcel)event);
         break;
      case 4:
         CalendarView.onAddEventClick(this.view, (YButton)event);
         break;
      case 5:
         CalendarView.onPrevMonthClick(this.view, (YButton)event);
         break;
      case 6:
         CalendarView.onNextMonthClick(this.view, (YButton)event);
         break;
      case 7:
         CalendarView.showBusy(this.view, (YButton)event);
         break;
      case 8:
         CalendarView.handleDayClicked(this.view, (Date)event);
         break;
      case 9:
         CalendarView.handleMonthTriggered(this.view, (RxParcel)event);
         break;
      // Catches 10 and any value not listed; its place above cases 11 and 12 does not change which
      // branch runs for them. An event that is not of the cast type fails with ClassCastException.
      default:
         CalendarView.onRefreshError(this.view, (Throwable)event);
         break;
      case 11:
         CalendarView.storeEvents(this.view, (RxParcel)event);
         break;
      case 12:
         CalendarView.updateListItems(this.view, (RxParcel)event);
      }

   }

   @Override
   public Object apply(Object event) {
      return CalendarView.loadEventsForMonth(this.view, (RxParcel)event);
   }

   public final CalendarView view;
}
