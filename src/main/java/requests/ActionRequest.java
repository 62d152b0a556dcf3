package requests;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.libs.common.RxParcel;

/**
 * Exports the user's keys with the bound password; UserService builds kind 5, the only kind.
 */
public final class ActionRequest implements i2.d_2 {
  public final int kind;
  public final String password;
  public ActionRequest(int kind, String password) { this.kind = kind; this.password = password; }
  @Override
  public final Object apply(Object arg) {
    // Only the bound password and the incoming parcel reach the step.
    return UserService.exportEncryptionKeysStep(password, (RxParcel) arg);
  }
}
