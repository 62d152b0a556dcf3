package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.RxParcel;

/**
 * One adapter for many BackendService calls; kind fixes both the call and the type input is cast
 * to.
 */
public final class BackendServiceFunction implements i2.d_2, i2.c {
  // selects which call apply() performs
  public final int kind;
  public final BackendService service;
  public BackendServiceFunction(BackendService first, int kind1) { kind = kind1; service = first; }
  @Override
  public Object apply(Object input) {
    switch (kind) {
      case 0:
        return BackendService.sendLogsRemote(service, (RxParcel) input);
      case 1:
        return BackendService.syncEvent(service, (Event) input);
      case 2:
        return BackendService.processUpdatesResponse(service, (RxParcel) input);
      case 3:
        return BackendService.scheduleAccountUpdate(service, (String) input);
      // There is no case 4, so kind 4 falls to the default and casts input to Message.
      case 5:
        return BackendService.runSyncTask(service, (String) input);
      case 6:
        return BackendService.createMessageRemote(service, (RxParcel) input);
      case 7:
        return BackendService.refreshEventsForSync(service, (String) input);
      case 8:
        return BackendService.refreshMessagesForSchedule(service, (String) input);
      // Every unlisted kind lands here; a wrong input type fails with ClassCastException.
      default:
        return BackendService.syncMessage(service, (Message) input);
    }
  }
  @Override
  public void b(Object message) {
    BackendService.onUpdatesFinished(service, (String) message);
  }
}
