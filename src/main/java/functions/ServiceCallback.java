/*
 * Binds one UserService instance to a kind. Apply calls one of that instance's steps: kinds 0 to 3
 * each name a step, and any other kind reaches handleRegistrationCheckResponse.
 */
package functions;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.libs.common.RxParcel;

/**
 * A step of one UserService; kind picks the step.
 */
public final class ServiceCallback implements i2.d_2 {
  // selects which call apply() performs
  public final int kind;
  public final UserService service;
  public ServiceCallback(UserService service, int kind) { this.kind = kind; this.service = service; }
  @Override
  public final Object apply(Object arg) {
    // The cast comes before the switch, so an argument that is not an RxParcel fails whatever the
    // kind.
    RxParcel parcel = (RxParcel) arg;
    switch (kind) {
      case 0:
        return service.refreshTokenStep(parcel);
      case 1:
        return service.loadFromServerStep(parcel);
      case 2:
        return service.doRegistrationCheckStep(parcel);
      case 3:
        return service.dispatchTokenEvent(parcel);
      default:
        return service.handleRegistrationCheckResponse(parcel);
    }
  }
}
