/*
 * Stands in for many static UserService steps. The constructor fixes kind, and each of the four
 * interface methods switches on it and calls one UserService method with the untyped arguments
 * cast. Apply, b and e send any kind they do not list to a default call, and d ignores kind.
 */
package functions;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;

/**
 * UserService's steps that need no instance; kind picks the step, and the step fixes which
 * interface it serves: a function, a consumer, a predicate or a combiner.
 */
public final class IndexedFunction implements i2.d_2, i2.c, i2.e_2, i2.b_2 {
  // selects which call each method performs
  public final int kind;
  /**
   * Kind is final, so a given instance always makes the same call for each method.
   */
  public IndexedFunction(int kind) { this.kind = kind; }
  @Override
  public final Object apply(Object arg) {
    // Kinds 16, 17, 18, 20 and 21 are listed, and every other kind reaches pushProcessedMessage.
    // Only kind 17 expects a User. The others expect an RxParcel.
    switch (kind) {
      case 16:
        return UserService.markKeysExported((RxParcel) arg);
      case 17:
        return UserService.buildRefreshRequest((User) arg);
      case 18:
        return UserService.refreshAccessToken((RxParcel) arg);
      case 20:
        return UserService.userOrEmpty((RxParcel) arg);
      case 21:
        return UserService.checkEncryptionStep((RxParcel) arg);
      default:
        return UserService.pushProcessedMessage((RxParcel) arg);
    }
  }
  @Override
  public final void b(Object arg) {
    // Kinds 22, 25 and 26 are listed, and every other kind reaches markPushTokenSent. Kind 25
    // casts its argument to String, the others to RxParcel.
    switch (kind) {
      case 22:
        UserService.sendToAppService((RxParcel) arg);
        break;
      case 25:
        UserService.logProcessed((String) arg);
        break;
      case 26:
        UserService.ignoreRegistrationCheck((RxParcel) arg);
        break;
      default:
        UserService.markPushTokenSent((RxParcel) arg);
    }
  }
  // kind 23, the only predicate
  @Override
  public final boolean d(Object arg) {
    return UserService.isOkClick((PopUp.ClickType) arg);
  }
  @Override
  public final Object e(Object first, Object second) {
    // For every kind, first must be an RxParcel and second a User. Kinds other than 19 and 24
    // attach the user and save the child token.
    switch (kind) {
      case 19:
        return UserService.attachUserForLoad((RxParcel) first, (User) second);
      case 24:
        return UserService.attachUserForRegistration((RxParcel) first, (User) second);
      default:
        return UserService.attachUserAndSaveChildToken((RxParcel) first, (User) second);
    }
  }
}
