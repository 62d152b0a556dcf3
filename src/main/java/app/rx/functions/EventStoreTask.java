/*
 * Packs many callbacks into one class, with kind choosing what runs on three captured objects. The
 * event-store path starts in execute, which logs an event and runs a kind-14 instance in a store
 * transaction. That instance checks the database size, finds or adds the destination row, and
 * inserts the event, its payload inline or in numbered chunks, and its metadata. Kind 13 reads
 * event rows back into a caller's list and rejoins chunks, and the default apply turns drop-count
 * rows into a usage report. Other kinds forward to app services and views, push-token caching and
 * task chaining.
 */
package app.rx.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsTasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.t_2;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.NetworkingCommon;
import de.elbetec.gg.home.slides.chat.DurationExportController;
import de.elbetec.gg.home.slides.documents.SingleDocumentView;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.SharedKey;
import de.elbetec.gg.model.User;
import de.elbetec.gg.settings.EditChatSettingsController;
import de.elbetec.gg.settings.SettingsView;
import de.elbetec.gg.ui.formrenderer.fields.DatepickerFieldView;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import appcore.CoreApp;
import encoding.DeliveryPriority;
import encoding.PayloadEncoding;
import eventstore.DatabaseTask;
import eventstore.SqliteEventStore;
import eventstore.StoreLimits;
import eventstore.StoredEvent;
import log.LogHelper;
import logging.LogUtils;
import metrics.ClientUsage;
import metrics.DropReason;
import metrics.DroppedCount;
import metrics.GlobalUsage;
import metrics.MetricsWindow;
import metrics.SourceMetrics;
import metrics.StorageUsage;
import priority.PriorityCodes;
import reactive.Mapper;
import reactive.RxConsumer;
import scheduling.EventScheduler;
import storage.TokenStore;
import sync.GuardedTask;
import taskutil.TaskFactory;
import tasks.CancelSource;
import tasks.SuccessStep;
import tasks.TaskCompletion;
import tasks.TaskContinuation;
import tasks.TaskHandle;
import transport.DestinationContext;
import transport.EncodedBytes;
import transport.EventRecord;
import transport.EventRecordBuilder;

/**
 * Holds three captured values; {@code kind} selects which operation runs with them.
 */
public final class EventStoreTask implements Mapper, RxConsumer, TaskContinuation, SuccessStep, GuardedTask, DatabaseTask {
  /**
   * Set only by the constructor. apply and consume branch on it, while execute, then and
   * continueWith ignore it and always cast the fields the same way.
   */
  public final int kind;
  /**
   * first, second and third change type by kind; in kind 14, for example, they hold the store, the
   * event and the destination.
   */
  public final Object first;
  public final Object second;
  public final Object third;

  public EventStoreTask(Object firstObject, Object secondObject, Object third, int kind) {
    this.kind = kind;
    this.first = firstObject;
    this.second = secondObject;
    this.third = third;
  }

  /**
   * Stores one event for later delivery: first is the scheduler, second the destination and third
   * the event record. After the insert, the scheduler's work scheduler is asked to schedule that
   * destination.
   */
  @Override
  public Object execute() {
    final EventScheduler scheduler = (EventScheduler) this.first;
    final SqliteEventStore store = (SqliteEventStore) scheduler.eventStore;
    final DestinationContext transportContext = (DestinationContext) this.second;
    final DeliveryPriority priority = transportContext.priority;
    final EventRecord event = (EventRecord) this.third;
    final String transportName = event.transportName;
    final String prefixedName = "TRuntime.".concat("SQLiteEventStore");
    // Level 3 is Log.DEBUG, so the message is only built when debug logging is on for the
    // TRuntime.SQLiteEventStore tag.
    if (Log.isLoggable(prefixedName, 3)) {
      LogUtils.logDebug(new StringBuilder("Storing event with priority=").append(priority).append(", name=").append(transportName)
          .append(" for destination "), transportContext.backendName, prefixedName);
    }
    // The new kind-14 instance receives the store, event and destination in that order, which
    // matches the casts in apply's case 14. The result of inTransaction is not used here.
    store.inTransaction(new EventStoreTask(store, event, transportContext, 14));
    // Scheduling comes after the transaction call returns, so the work request follows the insert.
    scheduler.workScheduler.schedule(transportContext, 1, false);
    return null;
  }

  /**
   * Kinds 0, 1, 2, 4 and 5 forward to services or views with the input as the last argument; 13,
   * 14 and the default branch work on the event database.
   */
  @Override
  public Object apply(Object obj) {
    switch(this.kind) {
      case 0: {
        final Message message = (Message) this.first;
        final User user1 = (User) this.second;
        final RxParcel server = (RxParcel) this.third;
        final RxParcel rxParcel1 = (RxParcel) obj;
        return Registry.getInstance().resolve(BackendService.class).decryptMessageContent(message, user1, server, rxParcel1);
      }
      case 1: {
        final Message message2 = (Message) this.first;
        final Z2.s_2 partner = (Z2.s_2) this.second;
        final RxParcel parcel = (RxParcel) this.third;
        final User user2 = (User) obj;
        return Registry.getInstance().resolve(BackendService.class).prepareMessageEncryption(message2, partner, parcel, user2);
      }
      case 2: {
        final EncryptionService encryptionService = (EncryptionService) this.first;
        final Partner partner1 = (Partner) this.second;
        final RxParcel rxParcel2 = (RxParcel) this.third;
        return encryptionService.createNewSharedKey(partner1, rxParcel2, (RxParcel) obj);
      }
      case 4: {
        final NetworkingCommon networking = (NetworkingCommon) this.first;
        final String route = (String) this.second;
        final String token = (String) this.third;
        final RxParcel server2 = (RxParcel) obj;
        return networking.performWithErrorsHandling(route, token, server2);
      }
      case 5: {
        final SingleDocumentView singleDocumentView = (SingleDocumentView) this.first;
        final User user = (User) this.second;
        final Navigator navigator = (Navigator) this.third;
        final PopUp.ClickType clickType = (PopUp.ClickType) obj;
        return singleDocumentView.onDeleteConfirmed(user, navigator, clickType);
      }
      // Turns each row of an events query into a StoredEvent for the destination in third and
      // appends it to the list in second. The results travel only through that list, because the
      // branch returns null. Columns are read by position: 0 id, 1 transport name, 2 and 3 event
      // and uptime millis, 4 encoding name, 5 inline payload, 6 code, 7 inline flag, 8 to 11
      // optional ids and blobs.
      case 13: {
        final Cursor cursor = (Cursor) obj;
        final SqliteEventStore store = (SqliteEventStore) this.first;
        while (cursor.moveToNext()) {
          final long eventId = cursor.getLong(0);
          final boolean inline = cursor.getInt(7) != 0;
          final EventRecordBuilder builder = new EventRecordBuilder();
          builder.metadata = new HashMap<>();
          final String transportName = cursor.getString(1);
          // A row without a transport name stops the whole read with a NullPointerException, and
          // rows already added stay in the list.
          if (transportName == null) {
            throw new NullPointerException("Null transportName");
          }
          builder.transportName = transportName;
          builder.eventMillis = cursor.getLong(2);
          builder.uptimeMillis = cursor.getLong(3);
          if (inline) {
            final String encodingName = cursor.getString(4);
            // A null encoding name falls back to the store's default encoding; inline and chunked
            // rows both do this.
            final PayloadEncoding encoding = encodingName == null ? SqliteEventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
            final byte[] blob = cursor.getBlob(5);
            builder.payload = new EncodedBytes(encoding, blob);
          } else {
            final String encodingName = cursor.getString(4);
            final PayloadEncoding encoding = encodingName == null ? SqliteEventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
            // Large payloads are stored in ordered chunks and joined back together here.
            final Cursor chunkCursor = store.getDatabase()
                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                    new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
            byte[] bytes;
            try {
              final ArrayList<byte[]> chunks = new ArrayList<>();
              // The chunks are gathered first so that the total length is known before the single
              // result array is made. When there are no chunk rows, the payload is an empty array.
              int totalLength = 0;
              while (chunkCursor.moveToNext()) {
                final byte[] chunk = chunkCursor.getBlob(0);
                chunks.add(chunk);
                totalLength += chunk.length;
              }
              bytes = new byte[totalLength];
              int offset = 0;
              // Copying in query order, which is sequence_num, restores the original bytes; e.g.
              // chunks of 1000, 1000 and 500 bytes land at offsets 0, 1000 and 2000.
              for (int index = 0; index < chunks.size(); index++) {
                final byte[] chunk = chunks.get(index);
                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                offset += chunk.length;
              }
            } finally {
              // The chunk cursor is closed even when reading it throws.
              chunkCursor.close();
            }
            builder.payload = new EncodedBytes(encoding, bytes);
          }
          // Nullable columns are copied only when set, so those builder fields stay untouched for
          // null columns.
          if (!cursor.isNull(6)) {
            builder.code = cursor.getInt(6);
          }
          if (!cursor.isNull(8)) {
            builder.productId = cursor.getInt(8);
          }
          if (!cursor.isNull(9)) {
            builder.pseudonymousId = cursor.getString(9);
          }
          if (!cursor.isNull(10)) {
            builder.experimentIdsClearBlob = cursor.getBlob(10);
          }
          if (!cursor.isNull(11)) {
            builder.experimentIdsEncryptedBlob = cursor.getBlob(11);
          }
          final EventRecord record = builder.build();
          final DestinationContext transportContext = (DestinationContext) this.third;
          final StoredEvent storedEvent = new StoredEvent(eventId, transportContext, record);
          ((List) this.second).add(storedEvent);
        }
        return null;
      }
      // Runs inside the store's transaction with the open database as input. It returns -1 when
      // the store is full and otherwise returns the new events row id.
      case 14: {
        final SQLiteDatabase db = (SQLiteDatabase) obj;
        final SqliteEventStore store = (SqliteEventStore) this.first;
        final long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
        // Database size is page_size times page_count, e.g. 4096 * 250 = 1,024,000 bytes.
        final long databaseSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
        final StoreLimits limits = store.limits;
        final long maxStorageBytes = limits.maxStorageBytes;
        final EventRecord event = (EventRecord) this.second;
        Long result;
        // At or above the limit the event is not written, and one CACHE_FULL drop is recorded for
        // its transport name.
        if (databaseSize >= maxStorageBytes) {
          store.recordDropped(1L, DropReason.CACHE_FULL, event.transportName);
          result = -1L;
        } else {
          final DestinationContext transportContext = (DestinationContext) this.third;
          // A destination row that is found is reused. Otherwise a new transport_contexts row is
          // inserted with next_request_ms 0 and its priority stored as a code, and that insert's
          // row id is used.
          final Long existingId = SqliteEventStore.findContextId(db, transportContext);
          long contextId;
          if (existingId != null) {
            contextId = existingId;
          } else {
            final ContentValues values = new ContentValues();
            values.put("backend_name", transportContext.backendName);
            values.put("priority", Integer.valueOf(PriorityCodes.toValue(transportContext.priority)));
            values.put("next_request_ms", Integer.valueOf(0));
            final byte[] extras = transportContext.extras;
            // Extras are stored as Base64 text and left out when they are null.
            if (extras != null) {
              values.put("extras", Base64.encodeToString(extras, 0));
            }
            contextId = db.insert("transport_contexts", null, values);
          }
          final byte[] payload = event.payload.bytes;
          final int maxBlobBytes = limits.maxBlobBytes;
          // A payload exactly at maxBlobBytes still goes inline. Only longer payloads are chunked,
          // and for those the events row keeps an empty payload.
          final boolean inline = payload.length <= maxBlobBytes;
          final ContentValues values = new ContentValues();
          values.put("context_id", Long.valueOf(contextId));
          values.put("transport_name", event.transportName);
          values.put("timestamp_ms", Long.valueOf(event.eventMillis));
          values.put("uptime_ms", Long.valueOf(event.uptimeMillis));
          values.put("payload_encoding", event.payload.encoding.name);
          values.put("code", event.code);
          values.put("num_attempts", Integer.valueOf(0));
          values.put("inline", Boolean.valueOf(inline));
          values.put("payload", inline ? payload : new byte[0]);
          values.put("product_id", event.productId);
          values.put("pseudonymous_id", event.pseudonymousId);
          values.put("experiment_ids_clear_blob", event.experimentIdsClearBlob);
          values.put("experiment_ids_encrypted_blob", event.experimentIdsEncryptedBlob);
          final long insertedId = db.insert("events", null, values);
          if (!inline) {
            // Payloads over the row limit are split into numbered chunks.
            final int chunkCount = (int) Math.ceil((double) payload.length / maxBlobBytes);
            for (int chunkNumber = 1; chunkNumber <= chunkCount; chunkNumber++) {
              // The end index is capped at the payload length, so the last chunk can be shorter
              // than the limit.
              final byte[] chunk = Arrays.copyOfRange(payload, (chunkNumber - 1) * maxBlobBytes, Math.min(chunkNumber * maxBlobBytes, payload.length));
              final ContentValues chunkValues = new ContentValues();
              chunkValues.put("event_id", Long.valueOf(insertedId));
              chunkValues.put("sequence_num", Integer.valueOf(chunkNumber));
              chunkValues.put("bytes", chunk);
              db.insert("event_payloads", null, chunkValues);
            }
          }
          // Each metadata entry becomes its own event_metadata row tied to the new event id.
          for (Object item : Collections.unmodifiableMap(event.metadata).entrySet()) {
            final Map.Entry entry = (Map.Entry) item;
            final ContentValues metadataValues = new ContentValues();
            metadataValues.put("event_id", Long.valueOf(insertedId));
            metadataValues.put("name", (String) entry.getKey());
            metadataValues.put("value", (String) entry.getValue());
            db.insert("event_metadata", null, metadataValues);
          }
          result = insertedId;
        }
        return result;
      }
      // Used for any other kind, including the dropped-count query: first is the store, second a
      // map from log source to lists, third the builder for the usage report. Each row gives a log
      // source, a reason code and a count. The map is filled and turned into per-source metrics,
      // and then the time window, storage use and namespace are added.
      default: {
        final Cursor cursor = (Cursor) obj;
        final SqliteEventStore store = (SqliteEventStore) this.first;
        final Map droppedBySource = (Map) this.second;
        while (cursor.moveToNext()) {
          final String logSource = cursor.getString(0);
          final int reasonCode = cursor.getInt(1);
          // Code 0 and any code outside 1 to 6 give REASON_UNKNOWN; only the unknown nonzero codes
          // are also logged.
          DropReason reason = DropReason.REASON_UNKNOWN;
          if (reasonCode != 0) {
            if (reasonCode == 1) {
              reason = DropReason.MESSAGE_TOO_OLD;
            } else if (reasonCode == 2) {
              reason = DropReason.CACHE_FULL;
            } else if (reasonCode == 3) {
              reason = DropReason.PAYLOAD_TOO_BIG;
            } else if (reasonCode == 4) {
              reason = DropReason.MAX_RETRIES_REACHED;
            } else if (reasonCode == 5) {
              reason = DropReason.INVALID_PAYLOD;
            } else if (reasonCode == 6) {
              reason = DropReason.SERVER_ERROR;
            } else {
              LogHelper.debug("SQLiteEventStore",
                  "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                  reasonCode);
            }
          }
          final long droppedCount = cursor.getLong(2);
          // Rows for the same source share one list; e.g. two reasons for one source give one list
          // of two DroppedCount entries.
          if (!droppedBySource.containsKey(logSource)) {
            droppedBySource.put(logSource, new ArrayList<>());
          }
          ((List) droppedBySource.get(logSource)).add(new DroppedCount(droppedCount, reason));
        }
        final t_2 metricsBuilder = (t_2) this.third;
        // Each map entry becomes one SourceMetrics over an unmodifiable view of its list.
        for (Object item : droppedBySource.entrySet()) {
          final Map.Entry entry = (Map.Entry) item;
          final String key = (String) entry.getKey();
          final List list = Collections.unmodifiableList((List) entry.getValue());
          final SourceMetrics sourceMetrics = new SourceMetrics(key, list);
          ((ArrayList) metricsBuilder.c).add(sourceMetrics);
        }
        final long now = store.clock.getTime();
        final SQLiteDatabase db = store.getDatabase();
        // The window lookup runs in its own transaction. That transaction is always ended in
        // finally and is marked successful only if the lookup returns without throwing. The cursor
        // function receives the current time.
        db.beginTransaction();
        MetricsWindow timeWindow;
        try {
          timeWindow = (MetricsWindow) SqliteEventStore.withCursor(db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
              new String[0]), new LongArgFunction(6, now));
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        metricsBuilder.b = timeWindow;
        final long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
        final long databaseSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
        // The reported capacity is the default limit, while the size is measured from the store's
        // database pages as in case 14.
        final long maxStorageBytes = StoreLimits.DEFAULT.maxStorageBytes;
        final StorageUsage storageUsage = new StorageUsage(databaseSize, maxStorageBytes);
        metricsBuilder.d = new GlobalUsage(storageUsage);
        metricsBuilder.a = (String) store.namespaceProvider.get();
        // The report is built from the values just stored on the builder, with the metrics list
        // made unmodifiable.
        return new ClientUsage((MetricsWindow) metricsBuilder.b, Collections.unmodifiableList((ArrayList) metricsBuilder.c), (GlobalUsage) metricsBuilder.d,
            (String) metricsBuilder.a);
      }
    }
  }

  /**
   * Kinds 3, 6, 7 and 10 have their own branches; any other kind runs the date picker branch and
   * treats the input as a button.
   */
  @Override
  public void consume(Object obj) {
    switch(this.kind) {
      case 3:
        final SharedKey sharedKey = (SharedKey) this.first;
        final Partner partner = (Partner) this.second;
        final RxParcel server = (RxParcel) this.third;
        final RxParcel serverResponse = (RxParcel) obj;
        EncryptionService.logPartnerKeyUpdate(sharedKey, partner, server, serverResponse);
        break;
      case 6:
        final EditChatSettingsController editChatSettingsController = (EditChatSettingsController) this.first;
        final YTextView containerLabel = (YTextView) this.second;
        final YTextView fillingLabel = (YTextView) this.third;
        final User user = (User) obj;
        editChatSettingsController.showUserSettings(containerLabel, fillingLabel, user);
        break;
      case 7:
        final SettingsView settingsView = (SettingsView) this.first;
        final Context selfContext = (Context) this.second;
        final YLayout yLayout = (YLayout) this.third;
        final User partnerUser = (User) obj;
        settingsView.populatePartnerButtons(selfContext, yLayout, partnerUser);
        break;
      case 10:
        final DurationExportController durationExportController = (DurationExportController) this.first;
        final YTextView infoText = (YTextView) this.second;
        final FlyOut flyOut = (FlyOut) this.third;
        final YButton yButton = (YButton) obj;
        durationExportController.showExportInfo(infoText, flyOut, yButton);
        break;
      default:
        final DatepickerFieldView datepickerFieldView = (DatepickerFieldView) this.first;
        final Context context = (Context) this.second;
        final Field field = (Field) this.third;
        final YButton clickButton = (YButton) obj;
        datepickerFieldView.openDatePicker(context, field, clickButton);
        break;
    }
  }

  /**
   * Takes a fresh push token as the task result, caches it, may broadcast it, and returns an
   * already completed task holding the same token. first is the messaging instance, second the
   * scope, third the previously cached token or null.
   */
  @Override
  public TaskHandle then(Object obj) {
    final FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.first;
    final String scope = (String) this.second;
    final com.google.firebase.messaging.u_2 cachedToken = (com.google.firebase.messaging.u_2) this.third;
    final String pushTokenResult = (String) obj;
    final TokenStore cache = FirebaseMessaging.c(firebaseMessaging.b);
    final CoreApp app = firebaseMessaging.a;
    app.ensureActive();
    final String cacheKey = "[DEFAULT]".equals(app.name) ? "" : app.persistenceKey();
    final String installationId = firebaseMessaging.h.a();
    // Encoding and writing happen while the cache's lock is held, so writes to the same cache do
    // not interleave.
    synchronized (cache) {
      final String encodedToken = com.google.firebase.messaging.u_2.a(pushTokenResult, installationId, System.currentTimeMillis());
      // If encoding gives null, nothing is cached, but the broadcast check below still runs.
      if (encodedToken != null) {
        final SharedPreferences.Editor edit = ((SharedPreferences) cache.preferences).edit();
        // The preference key joins the app's key part, '|T|', the scope and '|*'. commit writes it
        // synchronously before the method continues.
        edit.putString(cacheKey + "|T|" + scope + "|*", encodedToken);
        edit.commit();
      }
    }
    // A broadcast is only considered when there was no cached token or when the cached one's field
    // a differs from the new token.
    if (cachedToken == null || !pushTokenResult.equals(cachedToken.a)) {
      final CoreApp app2 = firebaseMessaging.a;
      app2.ensureActive();
      // Only the app named [DEFAULT] sends the NEW_TOKEN intent, with the token as its 'token'
      // extra.
      if ("[DEFAULT]".equals(app2.name)) {
        if (Log.isLoggable("FirebaseMessaging", 3)) {
          final StringBuilder builder = new StringBuilder("Invoking onNewToken for app: ");
          app2.ensureActive();
          LogUtils.logDebug(builder, app2.name, "FirebaseMessaging");
        }
        final Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        intent.putExtra("token", pushTokenResult);
        new com.google.firebase.messaging.i_2(firebaseMessaging.b).b(intent);
      }
    }
    return TaskFactory.forValue(pushTokenResult);
  }

  /**
   * Passes the finished task, together with the captured completion, flag and cancel source, to
   * CrashlyticsTasks.a; kind plays no part.
   */
  @Override
  public Object continueWith(TaskHandle task) {
    return CrashlyticsTasks.a((TaskCompletion) this.first, (AtomicBoolean) this.second, (CancelSource) this.third, task);
  }
}
