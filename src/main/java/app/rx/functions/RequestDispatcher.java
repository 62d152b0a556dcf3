/*
 * Captures a request parcel and combines it with the value an upstream step emits, passing both to
 * a backend, encryption, user, messaging or child-controller helper picked by kind. Kinds 0 to 3
 * expect an RxParcel or Throwable from upstream. Kinds 4 to 6 and the default expect a User, and
 * any code above 6 reaches AddChildController.passParcel.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.common.services.push.MessagingService;
import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;

public final class RequestDispatcher implements i2.d_2 {
  // selects which call apply() performs
  public final int kind;
  public final RxParcel parcel;
  public RequestDispatcher(RxParcel parcel, int kind) { this.kind = kind; this.parcel = parcel; }
  @Override
  public final Object apply(Object arg) {
    // Only kinds 0 and 1 resolve BackendService from the registry; the other kinds call static
    // helpers.
    switch (kind) {
      case 0:
        return Registry.getInstance().resolve(BackendService.class).handleLogUploadResult(parcel, (RxParcel) arg);
      case 1:
        return Registry.getInstance().resolve(BackendService.class).recoverEventsError(parcel, (Throwable) arg);
      case 2:
        return EncryptionService.mergeUserKeys(parcel, (RxParcel) arg);
      case 3:
        return EncryptionService.saveUploadedKey(parcel, (RxParcel) arg);
      case 4:
        return UserService.storePushTokenIfLoggedIn(parcel, (User) arg);
      case 5:
        return MessagingService.ifUserRegisteredForEvent(parcel, (User) arg);
      case 6:
        return MessagingService.ifUserRegisteredForMessage(parcel, (User) arg);
      default:
        return AddChildController.passParcel(parcel, (User) arg);
    }
  }

}
