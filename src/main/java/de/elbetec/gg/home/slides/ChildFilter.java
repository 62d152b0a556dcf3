/*
 * Filters Child items against a fixed categoryId, using CalendarView.childHasId for mode 0 and
 * childMatchesId for every other mode.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.Child;
import de.elbetec.libs.utils.ListHelper;

public final class ChildFilter implements ListHelper.ListFilter {
   public final int amount;
   public final Long categoryId;

   public ChildFilter(Long categoryId, int mode) {
      this.amount = mode;
      this.categoryId = categoryId;
   }

   @Override
   public final boolean isIncluded(Object event) {
      boolean included;
      // The item must be a Child or the cast throws ClassCastException; the filter keeps it
      // exactly when the chosen check returns true.
      switch(this.amount) {
      case 0:
         included = CalendarView.childHasId(this.categoryId, (Child)event);
         break;
      default:
         included = CalendarView.childMatchesId(this.categoryId, (Child)event);
      }

      return included;
   }
}
