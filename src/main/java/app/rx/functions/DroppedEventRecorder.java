/*
 * Bundles several operations over two captured objects and a captured long, with kind choosing
 * among them: upload and update response handlers, a database step that adds dropped-event counts
 * per log source and drop reason, a retry time written in a store transaction, and a child form
 * fill for a user. Each interface method casts the fields to the types its own branch expects, so
 * an instance only works with the method that matches the constructor that built it.
 */
package app.rx.functions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.diverse.InfoHeader;
import de.elbetec.libs.common.RxParcel;

import eventstore.DatabaseTask;
import eventstore.EventStoreFunction;
import eventstore.SqliteEventStore;
import metrics.DropReason;
import reactive.Mapper;
import reactive.RxConsumer;
import storetasks.RequestTimeUpdate;
import sync.GuardedTask;
import transport.DestinationContext;
import upload.RetryScheduler;

/**
 * Holds two objects and a long; {@code kind} selects which operation runs with them.
 */
public final class DroppedEventRecorder implements Mapper, RxConsumer, GuardedTask, DatabaseTask {
  /**
   * Set by the constructor: 0 from the string constructor, 1 from the controller constructor, any
   * value from the general one. apply has branches for 0 and 2 and sends every other value,
   * including 1, to the dropped-event database step.
   */
  public final int kind;
  public final Object first;
  public final long second;
  public final Object third;

  public DroppedEventRecorder(AddChildController addChildController, long value, InfoHeader infoHeader) {
    this.kind = 1;
    this.first = addChildController;
    this.second = value;
    this.third = infoHeader;
  }

  public DroppedEventRecorder(Object firstObject, Object thirdObject, long value, int kind) {
    this.kind = kind;
    this.first = firstObject;
    this.third = thirdObject;
    this.second = value;
  }

  /**
   * Both strings and the long feed EncryptionService.handleUploadResponse in apply, and the long
   * is passed as its first argument.
   */
  public DroppedEventRecorder(String firstText, String secondText, long value) {
    this.kind = 0;
    this.second = value;
    this.first = firstText;
    this.third = secondText;
  }

  @Override
  public Object execute() {
    final RetryScheduler scheduler = (RetryScheduler) this.first;
    // The next request time is the clock's current time plus the captured delay, e.g. 10,000 ms +
    // 30,000 ms = 40,000 ms.
    final long nextRequestTime = scheduler.clock.getTime() + this.second;
    final SqliteEventStore store = (SqliteEventStore) scheduler.eventStore;
    // The new time is written for the captured destination inside a store transaction, and execute
    // itself returns null.
    store.inTransaction(new RequestTimeUpdate(nextRequestTime, (DestinationContext) this.third));
    return null;
  }

  @Override
  public Object apply(Object obj) {
    switch(this.kind) {
      case 0: {
        final RxParcel parcel = (RxParcel) obj;
        return EncryptionService.handleUploadResponse(this.second, (String) this.first, (String) this.third, parcel);
      }
      case 2: {
        final RxParcel parcel = (RxParcel) obj;
        return ((AddChildController) this.first).handleUpdateResponse((User) this.third, this.second, parcel);
      }
      default: {
        final SQLiteDatabase db = (SQLiteDatabase) obj;
        final String[] args = new String[2];
        final DropReason reason = (DropReason) this.third;
        final String reasonText = Integer.toString(reason.number);
        final String logSource = (String) this.first;
        args[0] = logSource;
        args[1] = reasonText;
        // Looks up a row for this exact log source and reason number, and the cursor result is
        // read as a Boolean that tells whether such a row exists.
        final boolean exists = (Boolean) SqliteEventStore.withCursor(db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?",
            args), new EventStoreFunction(0));
        final long count = this.second;
        final int reasonNumber = reason.number;
        if (!exists) {
          final ContentValues values = new ContentValues();
          values.put("log_source", logSource);
          values.put("reason", Integer.valueOf(reasonNumber));
          values.put("events_dropped_count", Long.valueOf(count));
          db.insert("log_event_dropped", null, values);
        } else {
          // An existing row is incremented in place, e.g. a stored count of 3 plus a count of 2
          // becomes 5. The long count is joined into the SQL text, while source and reason stay
          // bound arguments.
          db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + "
              + count + " WHERE log_source = ? AND reason = ?", new String[]{logSource, Integer.toString(reasonNumber)});
        }
        return null;
      }
    }
  }

  /**
   * Kind-1 instances are used here, passing the captured long and header together with the
   * incoming user to fillChildForm.
   */
  @Override
  public void consume(Object obj) {
    final User user = (User) obj;
    ((AddChildController) this.first).fillChildForm(this.second, (InfoHeader) this.third, user);
  }
}
