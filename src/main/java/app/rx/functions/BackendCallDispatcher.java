/*
 * One class serves as several single-purpose callbacks. The int passed to the constructor picks
 * which call apply() or b() makes, while d() and process() ignore it. apply() and b() look up the
 * BackendService through the Registry on every call and hand it the argument, cast to the type
 * that branch expects. A caller must therefore pair each code with an argument of the matching
 * type or get a ClassCastException.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.rx.ExternalFile;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.ListHelper;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Implements four callback interfaces at once, so one instance can be handed to whichever of them
 * a caller needs; the type code decides the behaviour of apply() and b() only.
 */
public final class BackendCallDispatcher implements i2.d_2, ListHelper.ListIterator, i2.c, i2.e_2 {
  // selects which call apply() and b() perform
  public final int type;
  public BackendCallDispatcher(int arg) { this.type = arg; }
  @Override
  public Object apply(Object arg) {
    // Any code without its own case here, such as 9, 14, 17, 18 or 21, reaches the default branch.
    switch (type) {
      case 0:
        return Registry.getInstance().resolve(BackendService.class).syncedMessagesMessage((Long) arg);
      case 1:
        return Registry.getInstance().resolve(BackendService.class).refreshMessagesAfterSync((String) arg);
      case 2:
        return Registry.getInstance().resolve(BackendService.class).toErrorParcelSync((Throwable) arg);
      case 3:
        return Registry.getInstance().resolve(BackendService.class).getParcelMessage((RxParcel) arg);
      case 4:
        return Registry.getInstance().resolve(BackendService.class).syncedEventsMessage((List<Event>) arg);
      case 5:
        return Registry.getInstance().resolve(BackendService.class).refreshEventsAfterSync((String) arg);
      case 6:
        return Registry.getInstance().resolve(BackendService.class).buildUpdateResult((Set) arg);
      case 7:
        return Registry.getInstance().resolve(BackendService.class).joinStrings((List<String>) arg);
      case 8:
        return Registry.getInstance().resolve(BackendService.class).sharedKeysUpdatedMessage((Long) arg);
      case 10:
        return Registry.getInstance().resolve(BackendService.class).onEventsUpdatedAfterKeys((List<Event>) arg);
      case 11:
        return Registry.getInstance().resolve(BackendService.class).clearUpdateKeyFlag((RxParcel) arg);
      case 12:
        return Registry.getInstance().resolve(BackendService.class).logEventsRefreshed((List<Event>) arg);
      case 13:
        return Registry.getInstance().resolve(BackendService.class).logMessagesRefreshed((List<Message>) arg);
      case 15:
        return Registry.getInstance().resolve(BackendService.class).handleEventCreateResult((RxParcel) arg);
      case 16:
        return Registry.getInstance().resolve(BackendService.class).parseDocumentsResponse((RxParcel) arg);
      case 19:
        return Registry.getInstance().resolve(BackendService.class).refreshAllKeysForUser((User) arg);
      case 20:
        return Registry.getInstance().resolve(BackendService.class).loadDirtyMessages((User) arg);
      case 22:
        return Registry.getInstance().resolve(BackendService.class).updatePartnerKeysIfRegistered((User) arg);
      case 23:
        return Registry.getInstance().resolve(BackendService.class).userCheckedResult((RxParcel) arg);
      case 24:
        return Registry.getInstance().resolve(BackendService.class).onMessagesUpdatedAfterKeys((List) arg);
      case 25:
        return Registry.getInstance().resolve(BackendService.class).onMessagesUpdated((List<Message>) arg);
      case 26:
        return Registry.getInstance().resolve(BackendService.class).onDocumentsUpdated((List) arg);
      case 27:
        return Registry.getInstance().resolve(BackendService.class).resolveMessageEventServerId((Message) arg);
      // The default calls a static EncryptionService method instead of the registry's
      // BackendService, and it expects an RxParcel.
      default:
        return EncryptionService.findLastSharedKeyParcel((RxParcel) arg);
    }
  }

  /**
   * Tests registration on the value cast to User, whatever the type code is; a non-User argument
   * throws ClassCastException.
   */
  @Override
  public boolean d(Object value) {
    return ((User) value).isRegistered();
  }

  @Override
  public void b(Object o) throws IOException {
    // Only codes 14, 17 and 21 have their own branch; every other code saves the argument as an
    // ExternalFile.
    switch (type) {
      case 14:
        Registry.getInstance().resolve(BackendService.class).onDocumentsRefreshed((List<Message>) o);
        break;
      case 17:
        Registry.getInstance().resolve(BackendService.class).storeDocuments((RxParcel) o);
        break;
      case 21:
        Registry.getInstance().resolve(BackendService.class).resetSyncTimestamps((String) o);
        break;
      default:
        Registry.getInstance().resolve(BackendService.class).saveDownloadedFile((ExternalFile) o);
    }
  }

  /**
   * Loads an Event's relations in place and returns nothing, so it serves as a
   * ListHelper.ListIterator step; type is not consulted.
   */
  @Override
  public void process(Object el) {
    ((Event) el).loadRelations();
  }
}
