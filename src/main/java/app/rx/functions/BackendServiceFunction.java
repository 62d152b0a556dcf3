/*
 * Binds one BackendService instance, supplied at construction, to a call chosen by an int code, so
 * the same service can be handed to reactive chains as different functions. apply() forwards its
 * argument cast per code; b() always forwards a String to onUpdatesFinished.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.RxParcel;

public final class BackendServiceFunction implements i2.d_2, i2.c {
  // selects which call apply() performs
  public final int kind;
  public final BackendService service;
  public BackendServiceFunction(BackendService first, int kind1) { kind = kind1; service = first; }
  @Override
  public Object apply(Object input) {
    // Code 4 has no case, so like any code above 8 it runs syncMessage and needs a Message
    // argument.
    switch (kind) {
      case 0:
        return service.sendLogsRemote((RxParcel) input);
      case 1:
        return service.syncEvent((Event) input);
      case 2:
        return service.processUpdatesResponse((RxParcel) input);
      case 3:
        return service.scheduleAccountUpdate((String) input);
      case 5:
        return service.runSyncTask((String) input);
      case 6:
        return service.createMessageRemote((RxParcel) input);
      case 7:
        return service.refreshEventsForSync((String) input);
      case 8:
        return service.refreshMessagesForSchedule((String) input);
      default:
        return service.syncMessage((Message) input);
    }
  }
  @Override
  public void b(Object message) {
    service.onUpdatesFinished((String) message);
  }
}
