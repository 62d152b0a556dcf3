package functions;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.libs.common.RxParcel;

/**
 * The child-token steps; kind 0 handles the link, any other kind names the processed message.
 */
public final class IndexedStep implements i2.d_2 {
  // selects which call apply() performs
  public final int kind;
  public IndexedStep(int kind) { this.kind = kind; }
  @Override
  public final Object apply(Object arg) {
    switch (kind) {
      case 0:
        return UserService.processChildTokenLink((RxParcel) arg);
      // Every kind other than 0 takes this branch, so no kind fails here.
      default:
        return UserService.childTokenProcessedMessage((RxParcel) arg);
    }
  }
}
