package functions;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;

/**
 * Registers the user on the app server after a 401, with the bound response and save flag.
 */
public final class UserRegisterFunction implements i2.d_2 {
  public final UserService service;
  public final JSON json;
  public final boolean saveLocally;
  /**
   * The response and flag are bound once and passed with every parcel that arrives.
   */
  public UserRegisterFunction(UserService service, JSON json, boolean saveLocally) { this.service = service; this.json = json; this.saveLocally = saveLocally; }
  @Override
  public final Object apply(Object arg) {
    // Each incoming parcel is combined with the bound values.
    return service.userRegisterOn401Step(json, saveLocally, (RxParcel) arg);
  }
}
