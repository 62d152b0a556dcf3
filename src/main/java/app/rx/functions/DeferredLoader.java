/*
 * Defers a BackendService call until get() is invoked, holding the source object and parcel
 * captured at construction. Kind 0 builds a log request from a File; any other kind creates a
 * Message on the server, so source must match the cast for its kind.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.RxParcel;

import java.io.File;

public final class DeferredLoader implements i2.f_2 {
  // selects which call get() performs
  public final int kind;
  public final Object source;
  public final RxParcel parcel;
  public DeferredLoader(Object arg, RxParcel result, int x) { kind = x; source = arg; parcel = result; }
  @Override
  public final Object get() {
    switch (kind) {
      case 0:
        return Registry.getInstance().resolve(BackendService.class).buildLogRequest((File) source, parcel);
      default:
        return Registry.getInstance().resolve(BackendService.class).createMessageOnServer((Message) source, parcel);
    }
  }
}
