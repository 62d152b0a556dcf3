/*
 * Serves as both a mapper and a filter around one fixed User. convert maps a child id through
 * CalendarView.findChildName for mode 0 or getChildName otherwise; isIncluded keeps partners not
 * deleted for mode 2 and otherwise defers to FamilyView.isOtherUsersChild.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.libs.utils.ListHelper;

public final class UserChildMapper implements ListHelper.ListMapper, ListHelper.ListFilter {
   public final int amount;
   public final User user;

   public UserChildMapper(User user, int mode) {
      this.amount = mode;
      this.user = user;
   }

   @Override
   public Object convert(Object id) {
      Object converted;
      switch(this.amount) {
      case 0:
         converted = CalendarView.findChildName(this.user, (Long)id);
         break;
      default:
         converted = CalendarView.getChildName(this.user, (Long)id);
      }

      return converted;
   }

   @Override
   public boolean isIncluded(Object relation) {
      boolean included;
      // Mode 2 is the only one that expects a Partner; every other mode expects a UserToChild.
      switch(this.amount) {
      case 2:
         included = !this.user.isPartnerDeleted((Partner)relation);
         break;
      default:
         included = FamilyView.isOtherUsersChild(this.user, (UserToChild)relation);
      }

      return included;
   }
}
