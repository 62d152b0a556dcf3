package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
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
 * Stateless dispatcher shared by many steps; type selects the call in apply() and b(), while d()
 * and process() ignore it.
 */
public final class BackendCallDispatcher implements i2.d_2, ListHelper.ListIterator, i2.c, i2.e_2 {
  // selects which call apply() and b() perform
  public final int type;
  public BackendCallDispatcher(int arg) { this.type = arg; }
  @Override
  public Object apply(Object arg) {
    switch (type) {
      case 0:
        return BackendService.syncedMessagesMessage((Long) arg);
      case 1:
        return BackendService.refreshMessagesAfterSync((String) arg);
      case 2:
        return BackendService.toErrorParcelSync((Throwable) arg);
      case 3:
        return BackendService.getParcelMessage((RxParcel) arg);
      case 4:
        return BackendService.syncedEventsMessage((List<Event>) arg);
      case 5:
        return BackendService.refreshEventsAfterSync((String) arg);
      case 6:
        return BackendService.buildUpdateResult((Set) arg);
      case 7:
        return BackendService.joinStrings((List<String>) arg);
      case 8:
        return BackendService.sharedKeysUpdatedMessage((Long) arg);
      // Values 9, 14, 17, 18, 21 and any value past 27 are not matched by apply() and fall to the
      // default, so their argument must be an RxParcel.
      case 10:
        return BackendService.onEventsUpdatedAfterKeys((List<Event>) arg);
      case 11:
        return BackendService.clearUpdateKeyFlag((RxParcel) arg);
      case 12:
        return BackendService.logEventsRefreshed((List<Event>) arg);
      case 13:
        return BackendService.logMessagesRefreshed((List<Message>) arg);
      case 15:
        return BackendService.handleEventCreateResult((RxParcel) arg);
      case 16:
        return BackendService.parseDocumentsResponse((RxParcel) arg);
      case 19:
        return BackendService.refreshAllKeysForUser((User) arg);
      case 20:
        return BackendService.loadDirtyMessages((User) arg);
      case 22:
        return BackendService.updatePartnerKeysIfRegistered((User) arg);
      case 23:
        return BackendService.userCheckedResult((RxParcel) arg);
      case 24:
        return BackendService.mapList((List) arg);
      case 25:
        return BackendService.onMessagesUpdated((List<Message>) arg);
      case 26:
        return BackendService.onDocumentsUpdated((List) arg);
      case 27:
        return BackendService.resolveEventServerId((Message) arg);
      // Unlisted types reach this shared-key lookup rather than failing.
      default:
        return EncryptionService.findLastSharedKey((RxParcel) arg);
    }
  }

  @Override
  public boolean d(Object value) {
    return ((User) value).isRegistered();
  }

  @Override
  public void b(Object o) throws IOException {
    switch (type) {
      case 14:
        BackendService.processList((List<Message>) o);
        break;
      case 17:
        BackendService.storeDocuments((RxParcel) o);
        break;
      case 21:
        BackendService.resetSyncTimestamps((String) o);
        break;
      default:
        BackendService.saveDownloadedFile((ExternalFile) o);
    }
  }

  @Override
  public void process(Object el) {
    ((Event) el).loadRelations();
  }
}
