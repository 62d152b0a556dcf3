/*
 * Binds one User to list filters and mappers used by ListHelper, with an int kind choosing the
 * test or conversion. isIncluded() checks message recipients through BackendService, user ids
 * through EncryptionService, partner deletion on the user itself, or child relations through
 * EventView. convert() maps an EventToChild to either a child id or a child name.
 */
package app.rx.functions;

import de.elbetec.gg.common.MainController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.home.slides.event.EventView;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.MessageToUser;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.settings.SettingsView;
import de.elbetec.gg.ui.sideMenu.MenuPanel;
import de.elbetec.libs.utils.ListHelper;

public final class UserEventFilter implements ListHelper.ListFilter, ListHelper.ListMapper {
  // selects which call convert() and isIncluded() perform
  public final int kind;
  public final User user;
  public UserEventFilter(User a, int x) {
    this.kind = x;
    this.user = a;
  }

  @Override
  public Object convert(Object value) {
    // Only kind 7 yields the id; every other kind, including the codes meant for isIncluded(),
    // yields the name.
    switch (kind) {
      case 7:
        return EventView.findChildId(user, (EventToChild) value);
      default:
        return EventView.childNameFor(user, (EventToChild) value);
    }
  }

  @Override
  public boolean isIncluded(Object search) {
    switch (kind) {
      case 0:
        return Registry.getInstance().resolve(BackendService.class).isUserRecipient(user, (MessageToUser) search);
      case 1:
        return Registry.getInstance().resolve(BackendService.class).isOtherUserRecipient(user, (MessageToUser) search);
      case 2:
        return Registry.getInstance().resolve(BackendService.class).isNotUserRecipient(user, (MessageToUser) search);
      case 3:
        return EncryptionService.isNotUserId(user, (Long) search);
      case 4:
        return EncryptionService.isOtherUserId(user, (Long) search);
      // Kinds 5 and 6 and any unlisted code, such as 7 or 8, share the same test: a Partner passes
      // only when isPartnerDeleted returns false for it.
      case 5:
        return !user.isPartnerDeleted((Partner) search);
      case 6:
        return !user.isPartnerDeleted((Partner) search);
      case 9:
        return EventView.isActiveRelation(user, (UserToChild) search);
      default:
        return !user.isPartnerDeleted((Partner) search);
    }
  }
}
