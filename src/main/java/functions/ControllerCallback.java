package functions;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.libs.common.RxParcel;

/**
 * The invitation steps that report to a controller: as a function it handles the server's answer,
 * as a consumer it shows the success message.
 */
public final class ControllerCallback implements i2.d_2, i2.c {
  /**
   * Held so both steps act on the same controller.
   */
  public final RootController controller;
  public ControllerCallback(RootController controller) { this.controller = controller; }
  @Override
  public final Object apply(Object arg) {
    // The item must be an RxParcel, or the cast throws.
    return UserService.processChildTokenResponse(controller, (RxParcel) arg);
  }
  @Override
  public final void b(Object arg) {
    // The same parcel type is shown as success after the response step.
    UserService.showInvitationSuccess(controller, (RxParcel) arg);
  }
}
