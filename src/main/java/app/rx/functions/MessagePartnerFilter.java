/*
 * Binds one Message to callbacks that either turn a server response parcel into a create, update
 * or delete result, or filter Partners against that message. apply() handles kinds 0 and 1
 * explicitly and sends all other kinds to the create handler. isIncluded() uses the BackendService
 * check only for kind 3 and the static MessagingService check otherwise.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.push.MessagingService;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.ListHelper;

public final class MessagePartnerFilter implements i2.d_2, ListHelper.ListFilter {
  // selects which call apply() and isIncluded() perform
  public final int kind;
  public final Message message;
  public MessagePartnerFilter(Message a, int x) {
    this.kind = x;
    this.message = a;
  }

  @Override
  public Object apply(Object arg) {
    switch (kind) {
      // The BackendService is resolved from the registry on each call rather than held in a field.
      case 0:
        return Registry.getInstance().resolve(BackendService.class).handleMessageDeleteResult(this.message, (RxParcel) arg);
      case 1:
        return Registry.getInstance().resolve(BackendService.class).handleMessageUpdateResult(this.message, (RxParcel) arg);
      default:
        return Registry.getInstance().resolve(BackendService.class).handleMessageCreateResult(this.message, (RxParcel) arg);
    }
  }

  @Override
  public boolean isIncluded(Object value) {
    switch (kind) {
      case 3:
        return Registry.getInstance().resolve(BackendService.class).isMessagePartner(message, (Partner) value);
      default:
        return MessagingService.isPartnerMessage(message, (Partner) value);
    }
  }
}
