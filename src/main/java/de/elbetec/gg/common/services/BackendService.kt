/*
 * Talks to the app's JSON backend for events, messages, documents, keys, users and logs, and keeps
 * the local greenDAO tables in step with it. Downloads go from a request through response parsing,
 * optional decryption and storage, and progress is kept as timestamp preferences. Uploads start
 * from rows flagged dirty; syncEvent and syncMessage turn each into a create, update or delete
 * call, and the result handlers clear the flag on success. Task names such as event or message
 * pass through a SyncQueue into scheduleAccountUpdate, while getAccountUpdates polls for news and
 * runs the matching runSyncTask steps in a fixed order. The methods share in-memory timestamps,
 * two lazily built queues and a lock, and many steps reach this same service again through
 * Registry.
 */
package de.elbetec.gg.common.services

import Z2.A_2
import Z2.s_2
import Z2.u_2
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.elbetec.gg.common.db.DaoSession
import de.elbetec.gg.common.db.EventDao
import de.elbetec.gg.common.db.EventToChildDao
import de.elbetec.gg.common.db.MessageDao
import de.elbetec.gg.model.Category
import de.elbetec.gg.model.Document
import de.elbetec.gg.model.Event
import de.elbetec.gg.model.EventToChild
import de.elbetec.gg.model.EventToUser
import de.elbetec.gg.model.Message
import de.elbetec.gg.model.MessageToUser
import de.elbetec.gg.model.Partner
import de.elbetec.gg.model.SharedKey
import de.elbetec.gg.model.User
import de.elbetec.gg.utils.GGConstants
import de.elbetec.gg.utils.rx.DistinctSeconds
import de.elbetec.gg.utils.rx.ExternalFile
import de.elbetec.gg.utils.rx.SyncQueue
import de.elbetec.libs.common.Registry
import de.elbetec.libs.common.RxParcel
import de.elbetec.libs.common.CommonUtils
import de.elbetec.libs.common.filesystem.Filesystem
import de.elbetec.libs.common.json.JSON
import de.elbetec.libs.common.json.JSONBuilder
import de.elbetec.libs.common.networking.NetworkingService
import de.elbetec.libs.common.networking.SimpleDataResponse
import de.elbetec.libs.encryption.SymmetricEncryption
import de.elbetec.libs.utils.DateHelper
import de.elbetec.libs.utils.ListHelper
import f2.b_2
import java.io.File
import java.io.FileOutputStream
import java.security.PrivateKey
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import n2.m_2
import n2.n_2
import n2.p_2
import org.greenrobot.greendao.DaoException
import t2.e_2

/**
 * All events that are working with server backend must be wrapped here.
 */
class BackendService : NetworkingCommon() {

  /**
   * Subscription that hands SyncQueue task names to scheduleAccountUpdate; getSyncQueue builds a
   * new one whenever this is null or already disposed.
   */
  private var syncDisposable: g2.b_2? = null
  /**
   * Created lazily by getSyncQueue under a lock on this service; syncEvents and syncMessages reach
   * the queue only through that getter.
   */
  @Volatile
  private var syncQueue: SyncQueue? = null
  /**
   * Built once by getFileDownloadQUeue, which subscribes saveDownloadedFile to it in the same
   * step; downloadAttachment is what pushes ExternalFile entries into it.
   */
  private var fileDownloadQueue: DistinctSeconds<ExternalFile>? = null

  /**
   * In-memory copy of the last accepted server update time. getAccountUpdates prefers it over the
   * stored last_ui_update preference, and clean resets it so that the preference is read again.
   */
  private var lastServerTimestamp: Date? = null
  /**
   * Set by processUpdatesResponse from the reply's updated field and copied to lastServerTimestamp
   * only in onUpdatesFinished, so the request window moves only when a round reaches its end.
   */
  private var temporaryServerTimestamp: Date? = null

  /**
   * Held by refreshEventsRX, refreshMessagesRX and refreshDocumentsRX while each one builds its
   * chain. Because it is reentrant, a thread that already holds it can call another of these
   * methods.
   */
  private val lock: Lock = ReentrantLock()

  /**
   * Incremental variant: it passes false, so getEvents requests from the stored last_events_update
   * time and not from the last seven days.
   */
  fun refreshEventsRX(): b_2 {
    return refreshEventsRX(false)
  }

  /**
   * Builds the event download chain. getEvents fetches, handleEventsResponse turns each event into
   * its own parcel, attachUserToEvents adds the last user, refreshEventsDecryptStep decrypts notes
   * for events that carry a key id, and saveEvent writes to the database. The clean_refresh meta
   * on the first parcel is what getEvents reads to choose its time window.
   */
  fun refreshEventsRX(cleanRefresh: Boolean): b_2 {
    lock.lock()
    try {
      // first we get update
      Log.d("sch: sync:", "refresh: events:")
      return getEvents(
        RxParcel("update").setMeta("clean_refresh", cleanRefresh)
      ).c { result -> handleEventsResponse(result as RxParcel) } // parse events from the response
        .r(
          Registry.getInstance().resolve(UserService::class.java).lastUser,
          { parcel, user -> attachUserToEvents(parcel as RxParcel, user as User) }
        )
        .a { parcel -> refreshEventsDecryptStep(parcel as RxParcel) } // decrypt event meta if it has a key
        .c { parcel -> saveEvent(parcel as RxParcel) } // store event locally
    } finally {
      lock.unlock()
    }
  }

  /**
   * Incremental variant: it passes false, so getMessages uses the stored last_messages_update
   * time.
   */
  fun refreshMessagesRX(): b_2 {
    return refreshMessagesRX(false)
  }

  /**
   * Getting messages from server
   */
  fun refreshMessagesRX(cleanRefresh: Boolean?): b_2 {
    lock.lock()
    try {
      Log.d("be:", "sch: refresh messages")
      // clean_refresh has to be non-null here, because getMessages casts this meta straight to
      // Boolean.
      val parcel = RxParcel("get").setMeta("clean_refresh", cleanRefresh)
      // Taken before the request starts and passed to handleMessagesResponse, which checks partner
      // deletions against it with a 14-day window.
      val date: Date = Date()
      // The first setMessagesUser puts the last user on the response parcel before
      // handleMessagesResponse runs; that method reads the user to find the current user's
      // relation in each message.
      val messages = getMessages(parcel)
        .r(
          Registry.getInstance().resolve(UserService::class.java).lastUser,
          { result, user -> setMessagesUser(result as RxParcel, user as User) }
        )
        .c { result -> handleMessagesResponse(date, result as RxParcel) }
        .r(
          Registry.getInstance().resolve(UserService::class.java).lastUser,
          { result, user -> setMessagesUser(result as RxParcel, user as User) }
        )
        .a { result -> decryptMessageIfNeeded(result as RxParcel) }
      // resolveMessageEvent swaps the server event id for the local one, or marks the parcel ERROR
      // when that event is not stored here. saveMessageFromParcel returns early on ERROR parcels,
      // so messages about unknown events are not stored in this run.
      val resolved = n2.k_2(messages, { result -> resolveMessageEvent(result as RxParcel) }, 1)
      return m_2(resolved, { result -> saveMessageFromParcel(result as RxParcel) }, k2.b_2.d)
    } finally {
      lock.unlock()
    }
  }

  /**
   * Uploads an event that has no server id yet. An event already flagged deleted is not created on
   * the server, and n_2.h is returned at once. The request wraps the fields under event and puts
   * status and children_ids beside it. The Event itself is stored in the parcel meta, so
   * handleEventCreateResult can write the new server id onto that same object.
   */
  private fun createEventRemotely(event: Event, oldResult: RxParcel): b_2 {
    if (event.deleted) {
      Log.d("be:", "sync: event is not exists on server, but deleted locally, skip")
      return n_2.h
    } else {
      // the children's links are rows of EVENT_TO_CHILD, read into childIds here
      event.loadRelations()
      // Start and end use GGConstants.jsonFormat, the format handleEventsResponse parses with.
      // Notes carry the event's JSON representation, which storeEvent later reads back through
      // restoreFromJsonRepresentation.
      val jsonData = JSONBuilder
        .`object`()
        .v("title", event.title)
        .v("start", DateHelper.format(event.start, GGConstants.jsonFormat))
        .v("end", DateHelper.format(event.end, GGConstants.jsonFormat))
        .v("all_day", event.allDay)
        .v("notes", event.getJsonRepresentation())
        .build()
      oldResult.setMeta(
        "request",
        JSONBuilder.`object`()
          .v("event", jsonData)
          .v("status", event.status)
          .v("children_ids", event.childIds).build()
      )
      oldResult.setMeta("event", event)
      return createEvent(oldResult)
        .c { result -> handleEventCreateResult(result as RxParcel) } // backend sends result, after that we need to update event
    }
  }

  /**
   * Three steps in this order: createMessageOnServer builds the multipart body and encrypts the
   * text when needed, createMessageRemote posts it, and handleMessageCreateResult stores the
   * returned server id.
   */
  private fun createMessageRemotely(message: Message, oldResult: RxParcel): b_2 {
    return n2.g_2(0, { createMessageOnServer(message, oldResult) })
      .c { request -> createMessageRemote(request as RxParcel) }
      .c { result -> handleMessageCreateResult(message, result as RxParcel) }
  }

  /**
   * syncEvent calls this only when serverId is set and deletedByPartner is 3, so the non-null
   * assertion holds on that path. The local row is kept; handleEventDeleteResult only clears its
   * dirty flag.
   */
  private fun deleteEventRemotely(event: Event, oldResult: RxParcel): b_2 {
    Log.d("be:", "sync: event must be deleted - skip")
    return deleteEvent(oldResult, event.serverId!!)
      .c { result -> handleEventDeleteResult(oldResult, event, result as RxParcel) }
  }

  /**
   * With a server id, the message is deleted on the server and removed locally only after a
   * success reply. Without one, the row is removed from the local table at once and the incoming
   * parcel is passed on.
   */
  private fun deleteMessageRemotely(message: Message, oldResult: RxParcel): b_2 {
    return if (message.serverId != null) {
      Registry.getInstance().resolve(BackendService::class.java)
        .deleteMessage(oldResult, message.serverId!!)
        .c { result -> handleMessageDeleteResult(message, result as RxParcel) }
    } else {
      // no server id, just delete
      Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.delete(message)
      b_2.g(oldResult)
    }
  }

  /**
   * Starts a chain whose step calls deleteMessageLocally with the given local row id, and
   * subscribes to it straight away.
   */
  fun deleteMessageSync(id: Long) {
    m_2(
      b_2.g("").i(e_2.b),
      { s -> deleteMessageLocally(id, s as String) },
      k2.b_2.d
    ).j()
  }

  /**
   * Nothing is queued when either stringExtra or attachmentUrl is null or empty; author is passed
   * on unchecked and later becomes a folder name in saveDownloadedFile.
   */
  fun downloadAttachment(stringExtra: String?, attachmentUrl: String?, author: String?) {
    if (stringExtra != null && attachmentUrl != null && attachmentUrl != "" && stringExtra != "") {
      getFileDownloadQUeue().onNext(
        ExternalFile(
          stringExtra, attachmentUrl, author)
      )
    }
  }

  /**
   * Polls the news endpoint and turns the reply into an ordered list of task names. Each name runs
   * through runSyncTask, the returned strings are joined, and onUpdatesFinished runs at the end.
   * The request time is lastServerTimestamp when set; otherwise it is the last_ui_update
   * preference, parsed as yyyyMMddHHmmss, with a fixed early default. AppService is told that
   * loading started, and onUpdatesFinished sends the matching finished notice.
   */
  fun getAccountUpdates(): b_2 {
    val lastRequest =
      if (lastServerTimestamp == null) DateHelper.parse(
        Filesystem.getSharedPreferences().getString("last_ui_update", "19800101000000"), "yyyyMMddHHmmss"
      ) else lastServerTimestamp
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("is_loading_updates"))
    val updates = getUpdatedInfos(RxParcel("start").setMeta("last_req", lastRequest))
      .c { result -> processUpdatesResponse(result as RxParcel) }
      .c { updateTypes -> buildUpdateResult(updateTypes as Set<String>) }
      .a { task -> runSyncTask(task as String) } // run the updates one after another
      .q().n()
    // joinStrings combines the step results; for example ["keys_refreshed", "events_updated"]
    // becomes "keys_refreshed events_updated".
    val joined = n2.k_2(updates, { results -> joinStrings(results as List<*>) }, 1)
    return m_2(joined, { result -> onUpdatesFinished(result as String?) }, k2.b_2.d)
  }

  /**
   * Builds the events URL with last_req in whole Unix seconds. A clean refresh asks for the seven
   * days before now. Otherwise it uses the stored last_events_update minus 30 seconds, so a stored
   * 12:00:30 gives a request from 12:00:00, and events written near the previous poll are fetched
   * again.
   */
  fun getEvents(oldResult: RxParcel): b_2 {
    var url: String? = null
    if (oldResult.gettMeta("clean_refresh") as Boolean) {
      url = "api/v1/events?last_req=" + DateHelper.addDays(
        Date(),
        -7
      ).time / 1000L
    } else {
      url = "api/v1/events?last_req=" + DateHelper.addSeconds(
        DateHelper.parse(
          Filesystem.getSharedPreferences().getString("last_events_update", "19700101000000"),
          "yyyyMMddHHmmss"
        ), -30L
      ).time / 1000L
    }
    return performJSONRequestWithErrorsHandling("GET", url, oldResult)
  }

  /**
   * Same window rules as getEvents, using last_messages_update: a clean refresh covers seven days
   * before now, otherwise the stored time minus 30 seconds, in Unix seconds.
   */
  fun getMessages(oldResult: RxParcel): b_2 {
    val lastRequest = DateHelper.addSeconds(
      DateHelper.parse(
        Filesystem.getSharedPreferences().getString("last_messages_update", "19700101000000"),
        "yyyyMMddHHmmss"
      ), -30L
    )
    var url: String? = null
    if (oldResult.gettMeta("clean_refresh") as Boolean) {
      url = "api/v1/messages?last_req=" + DateHelper.addDays(
        Date(),
        -7
      ).time / 1000L
    } else {
      url = "api/v1/messages?last_req=" + lastRequest.time / 1000L
    }
    return performJSONRequestWithErrorsHandling("GET", url, oldResult)
  }

  /**
   * Double-checked lazy creation under a lock on this service. The subscription that calls
   * saveDownloadedFile is made in the same block, so it is set up once for the queue.
   */
  fun getFileDownloadQUeue(): DistinctSeconds<ExternalFile> {
    if (fileDownloadQueue == null) {
      synchronized(this) {
        if (fileDownloadQueue == null) {
          fileDownloadQueue =
            DistinctSeconds(1)
          m_2(
            fileDownloadQueue!!.observable.i(e_2.b),
            { download -> saveDownloadedFile(download as ExternalFile) },
            k2.b_2.d
          ).j()
        }
      }
    }
    return fileDownloadQueue!!

  }

  /**
   * Two separate lazy steps. The queue is created once, while the subscription that feeds
   * scheduleAccountUpdate is rebuilt whenever it is missing or disposed. A later call therefore
   * restarts the processing of scheduled names and keeps the same queue.
   */
  fun getSyncQueue(): SyncQueue {
    if (syncQueue == null) {
      synchronized(this) {
        if (syncQueue == null) {
          syncQueue = SyncQueue()
          Log.d("be:", "sync queue just created")
        }
      }
    }
    if (syncDisposable == null || syncDisposable!!.isDisposed) {
      synchronized(this) {
        if (syncDisposable == null || syncDisposable!!.isDisposed) {
          syncDisposable = syncQueue!!.observable
            .d(
              { task -> scheduleAccountUpdate(task as String) },
              1,
              f2.a_2.a
            ).j()

          Log.d("be:", "sync queue just activiert")
        }
      }
    }
    return syncQueue!!
  }

  /**
   * Requests news since last_req in Unix seconds; when the parcel has no last_req it returns n_2.h
   * and makes no request.
   */
  fun getUpdatedInfos(oldResult: RxParcel): b_2 {
    val lastUpdateRequest = oldResult.gettMeta("last_req") as Date?
    if (lastUpdateRequest != null) {
      return performJSONRequestWithErrorsHandling(
        "GET", "api/v1/user/news?last_req=" + lastUpdateRequest.time / 1000L, oldResult)
    } else {
      return n_2.h
    }

  }

  /**
   * Updates the local row first (status, dirty and read) and then sends the status with PUT.
   * handleMessageReadResponse clears dirty only on a success reply, so after a failed send the row
   * stays dirty and needsToSync counts it.
   */
  fun markMessageRead(serverId: Long, readStatus: Byte) {
    val marked = m_2(
      b_2.g("go").i(e_2.b),
      { s -> updateMessageReadStatus(readStatus, serverId, s as String) },
      k2.b_2.d
    ).c { s -> sendMessageReadUpdate(readStatus, serverId, s as String) }
    m_2(marked, { result -> handleMessageReadResponse(serverId, result as RxParcel) }, k2.b_2.d).j()
  }

  /**
   * Adds the count of dirty events to the count of dirty messages; for example 0 events and 2
   * messages give 2, which returns true.
   */
  fun needsToSync(): Boolean {
    val qb =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao.queryBuilder()
    qb.where(EventDao.Properties.Dirty.eq(true))
    var count: Long = qb.count()
    val messageQuery =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.queryBuilder()
    messageQuery.where(MessageDao.Properties.Dirty.eq(true))
    count += messageQuery.count()
    return count != 0L
  }

  /**
   * Sends synchronously through NetworkingService, with path appended directly to the
   * app_server_url string, so api/v1/user follows the base with no separator added. A POST without
   * a body is still sent, but first reported with its path to LogService and Crashlytics.
   */
  override fun performSyncJSONRequest(
    method: String,
    path: String,
    headers: Map<String, String>?,
    body: Any?
  ): SimpleDataResponse {
    if (method == "POST" && body == null) {
      val msg =
        (DateHelper.format(Date(), "yyyyMMddHHmmss") + ";post_no_boby;url:" + path
            + ";")
      Registry.getInstance().resolve(LogService::class.java).send(RxParcel(msg))

      FirebaseCrashlytics.getInstance().log(msg)
    }
    return Registry.getInstance().resolve(NetworkingService::class.java)
      .doSyncronousRequest(method, CommonUtils.i18n("app_server_url") + path, headers, body, null)
  }

  /**
   * Runs refreshDocumentsRX, gathers its results into one list and passes that list to
   * onDocumentsRefreshed, which stamps last_documents_update even when the list is empty.
   */
  fun refreshDocuments() {
    refreshDocumentsRX()
      .i(e_2.b)
      .q()
      .n()
      .l(
        m2.c(
          { result -> onDocumentsRefreshed(result as List<*>) },
          k2.b_2.e,
          k2.b_2.c
        )
      )
  }

  /**
   * Fetch, parse and store, in that order. storeDocuments empties both document tables, so it is
   * only reached with the parcel that parseDocumentsResponse builds on success.
   */
  fun refreshDocumentsRX(): b_2 {
    lock.lock()
    try {
      Log.d("be:", "docs: started refresh documents from server")
      val documents = getDocuments(RxParcel("get"))
        .c { result -> parseDocumentsResponse(result as RxParcel) }
      return m_2(documents, { result -> storeDocuments(result as RxParcel) }, k2.b_2.d)
    } finally {
      lock.unlock()
    }

  }

  /**
   * Clears both in-memory timestamps, so the next getAccountUpdates falls back to the
   * last_ui_update preference.
   */
  fun clean() {
    lastServerTimestamp = null
    temporaryServerTimestamp = null
  }

  fun acceptInvitationToken(oldResult: RxParcel, token: String): b_2 {
    return performJSONRequestWithErrorsHandling(
      "GET", "api/v1/children/follow_invitation?token=" + token, oldResult
    )
  }


  fun createChild(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/children", oldResult)
  }

  fun createEvent(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/events", oldResult)
  }

  fun createInvitationToken(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling(
      "POST", "api/v1/children/invitation", oldResult)
  }


  fun createMessage(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/messages", oldResult)
  }

  fun createPartnerKey(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/keys/partner_key", oldResult)
  }

  fun createSharedKey(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/keys", oldResult)
  }

  /**
   * child_id has to be in the parcel meta, because it becomes the last path segment; for example
   * 12 gives api/v1/children/12.
   */
  fun deleteChild(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling(
      "DELETE", "api/v1/children/" + oldResult.gettMeta("child_id") as Long?,
      oldResult
    )
  }

  /**
   * serverId is the backend's event id, not the local row id; for example 42 gives
   * api/v1/events/42.
   */
  fun deleteEvent(oldResult: RxParcel, serverId: Long): b_2 {
    return performJSONRequestWithErrorsHandling(
      "DELETE", "api/v1/events/$serverId", oldResult)
  }

  fun deleteMessage(oldResult: RxParcel, serverId: Long): b_2 {
    return performJSONRequestWithErrorsHandling(
      "DELETE", "api/v1/messages/$serverId", oldResult
    )
  }

  fun getDocuments(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("GET", "api/v1/documents", oldResult)
  }


  fun getAllSharedKeys(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("GET", "api/v1/keys", oldResult)
  }

  fun getHolidays(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("GET", "api/v1/holidays", oldResult)
  }

  /**
   * keyId is the server key id and becomes the path segment, for example api/v1/keys/7.
   */
  fun getSharedKey(oldResult: RxParcel, keyId: Long): b_2 {
    return performJSONRequestWithErrorsHandling("GET", "api/v1/keys/$keyId", oldResult)
  }


  fun register(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/user", oldResult)
  }

  /**
   * Blocking counterpart of register: the same POST, but the parcel comes back directly from
   * performSyncJSONRequestWithErrorsHandling.
   */
  fun registerSync(oldResult: RxParcel): RxParcel {
    return performSyncJSONRequestWithErrorsHandling("POST", "api/v1/user", oldResult)
  }


  fun selectState(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/states", oldResult)
  }

  /**
   * buildLogRequest puts a multipart body into the request meta, sendLogsRemote posts it to
   * remote_logs, and handleLogUploadResult copies the returned id into the caller's parcel.
   */
  fun sendLogs(logFile: File, oldResult: RxParcel): b_2 {
    return n2.g_2(0, { buildLogRequest(logFile, oldResult) })
      .c { request -> sendLogsRemote(request as RxParcel) }
      .c { result -> handleLogUploadResult(oldResult, result as RxParcel) }
  }

  fun sendLogsApi(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("POST", "api/v1/remote_logs", oldResult)
  }

  /**
   * Only schedules the event task. The upload happens later, when the SyncQueue subscription
   * passes the name to scheduleAccountUpdate.
   */
  fun syncEvents() {
    getSyncQueue().schedule("event")
  }

  /**
   * Loads every dirty event and runs syncEvent on each one; the empty string only starts the
   * chain, and loadDirtyEvents does not read it.
   */
  fun syncEventsRX(): b_2 {
    return b_2.g("")
      .c { s -> loadDirtyEvents(s as String) }
      .c { event -> syncEvent(event as Event) }
  }

  fun syncMessages() {
    getSyncQueue().schedule("message")
  }

  fun updateChild(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling(
      "PUT", "api/v1/children/" + oldResult.gettMeta("child_id") as Long?,
      oldResult
    )
  }


  fun updateEvent(oldResult: RxParcel, serverId: Long): b_2 {
    return performJSONRequestWithErrorsHandling(
      "PUT", "api/v1/events/$serverId", oldResult
    )
  }

  fun updateMessage(oldResult: RxParcel, serverId: Long): b_2 {
    return performJSONRequestWithErrorsHandling("PUT", "api/v1/messages/$serverId", oldResult)
  }

  fun updatePartnerKey(oldResult: RxParcel, keyId: Long): b_2 {
    return performJSONRequestWithErrorsHandling("PUT", "api/v1/keys/$keyId", oldResult)
  }

  /**
   * PATCH on the fixed path api/v1/user/1; the changes come from the parcel passed in.
   */
  fun updateUser(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("PATCH", "api/v1/user/1", oldResult)
  }


  fun updateUserSync(oldResult: RxParcel): RxParcel {
    return performSyncJSONRequestWithErrorsHandling("PATCH", "api/v1/user/1", oldResult)
  }

  fun user(oldResult: RxParcel): b_2 {
    return performJSONRequestWithErrorsHandling("GET", "api/v1/user", oldResult)
  }

  fun userSync(oldResult: RxParcel): RxParcel {
    return performSyncJSONRequestWithErrorsHandling("GET", "api/v1/user", oldResult)
  }

  /**
   * Unlike the create request, status goes inside the event object and no children_ids are sent.
   * The event must already have a server id, and handleEventUpdateResult clears dirty on success.
   */
  private fun updateEventRemotely(event: Event, oldResult: RxParcel): b_2 {
    Log.d("be:", "sync: event must be updated")
    val jsonData = JSONBuilder.`object`()
      .v("title", event.title)
      .v("start", DateHelper.format(event.start, GGConstants.jsonFormat))
      .v("end", DateHelper.format(event.end, GGConstants.jsonFormat))
      .v("all_day", event.allDay)
      .v("notes", event.getJsonRepresentation())
      .v("status", event.status).build()
    oldResult.setMeta("request", JSONBuilder.`object`().v("event", jsonData).build())
    return updateEvent(oldResult, event.serverId!!)
      .c { result -> handleEventUpdateResult(event, result as RxParcel) }
  }

  /**
   * ORs the value 2 into the status before sending, so 1 becomes 3 and 2 stays 2. The new status
   * reaches the database only through handleMessageUpdateResult after a success reply.
   */
  private fun updateMessageRemotely(message: Message, oldResult: RxParcel): b_2 {
    message.status = (message.status.toInt() or 2).toByte()
    oldResult.setMeta("request", JSONBuilder.`object`().v("status", message.status).build())
    return Registry.getInstance().resolve(BackendService::class.java)
      .updateMessage(oldResult, message.serverId!!)
      .c { result -> handleMessageUpdateResult(message, result as RxParcel) }
  }

  /**
   * Dirty messages are loaded once the last user resolves. resolveMessageEventServerId replaces
   * the local event id with the server id before syncMessage picks create, update or delete.
   */
  private fun syncMessagesRX(): b_2 {
    return Registry.getInstance().resolve(UserService::class.java).lastUser
      .c { user -> loadDirtyMessages(user as User) }
      .c { message -> resolveMessageEventServerId(message as Message) }
      .c { message -> syncMessage(message as Message) }
  }

  /**
   * On an error parcel, the failure is logged and the event task is scheduled again, so the
   * still-dirty event is retried in a later round. On a success reply, the Event from the event
   * meta gets the new server id and a cleared dirty flag and is saved. Any other reply returns
   * n_2.h and leaves the row dirty.
   */
  fun handleEventCreateResult(result: RxParcel): b_2 {
    if (result.type === RxParcel.Type.ERROR) {
      Log.d("be:", "sync: event: finished with error: " + result.message)
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";ce_ne_" + result.message
              + ";new;"
        )
      )

      Registry.getInstance().resolve(BackendService::class.java).syncEvents()
    } else {
      val jsonResponse = (result.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          val serverId = jsonResponse.q("event").q("id").longValue()
          val event = result.gettMeta("event") as Event
          event.serverId = serverId
          event.dirty = false
          Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao.save(event)
          return b_2.g(result)
        }
      } else {
        Log.d("be:", "sync: cannot get event from response")
      }
    }
    return n_2.h
  }

  /**
   * Success only clears dirty and sets a readable result message; the event row itself is kept. An
   * error is logged, and unlike the create handler no new sync is scheduled.
   */
  fun handleEventDeleteResult(
    oldResult: RxParcel,
    event: Event,
    result: RxParcel
  ): b_2 {
    if (result.type === RxParcel.Type.ERROR) {
      Log.d("be:", "sync: event: delete finished with error: " + oldResult.message)
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";de_en_" + result.message
              + ";esi:" + event.serverId + ";"
        )
      )

    } else {
      val jsonResponse = (result.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          Log.d("be:", "sync: success, mark event not dirty")
          val eventDao =
            Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao
          event.dirty = false
          eventDao.save(event)
          result.message = "deleted " + event.title
          return b_2.g(result)
        }
      }
    }
    return n_2.h
  }

  /**
   * On success the row is deleted locally. On error the message task is scheduled again, and the
   * row stays deleted and dirty for the next pass.
   */
  fun handleMessageDeleteResult(
    message: Message,
    result: RxParcel
  ): b_2 {
    if (result.type === RxParcel.Type.ERROR) {
      Registry.getInstance().resolve(BackendService::class.java).syncMessages()
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";dm_en_" + result.message
              + ";msi:" + message.serverId + ";"
        )
      )

    } else {
      val jsonResponse = (result.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.delete(message)
          return b_2.g(result)
        }
      }
    }
    return n_2.h
  }

  /**
   * detachAll followed by load reads the stored row by local id instead of using the passed
   * Message, whose eventId resolveMessageEventServerId has replaced with a server id. Only
   * serverId and status change before the save; status gains the value 1, so 2 becomes 3. On error
   * the message task is scheduled again.
   */
  fun handleMessageCreateResult(
    message: Message,
    result: RxParcel
  ): b_2 {
    if (result.type === RxParcel.Type.ERROR) {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";cm_ne_" + result.message
              + ";new;"
        )
      )

      Registry.getInstance().resolve(BackendService::class.java).syncMessages()
    } else {
      val jsonResponse = (result.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          val serverId = jsonResponse.q("message").q("id").longValue()
          if (serverId != null) {
            val messageDao = Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao
            messageDao.detachAll()
            val realMessage = messageDao.load(message.id)
            if (realMessage != null) {
              realMessage.serverId = serverId
              realMessage.status = (realMessage.status.toInt() or 1).toByte()
              messageDao.save(realMessage)
            }
            return b_2.g(result)
          }
        }
      }
    }
    return n_2.h
  }

  /**
   * On success, STATUS and DIRTY are written straight into the MESSAGE table by local _id. An
   * error is logged and the message task is scheduled again.
   */
  fun handleMessageUpdateResult(
    message: Message,
    oldResult: RxParcel
  ): b_2 {
    if (oldResult.type === RxParcel.Type.ERROR) {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";um_ne_" + oldResult.message
              + ";msi:" + message.serverId + ";"
        )
      )

      Registry.getInstance().resolve(BackendService::class.java).syncMessages()
    } else {
      val jsonResponse = (oldResult.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          val database = Registry.getInstance().resolve(DatabaseService::class.java)
            .defSession
            .database
          (database.rawDatabase as SQLiteDatabase)
            .execSQL(
              "update MESSAGE set STATUS = ?, DIRTY = ? where _id = ?",
              arrayOf<Any?>(message.status, false, message.id)
            )
          // The raw SQL bypasses greenDAO's entity cache, so cached Message objects are detached;
          // later loads then read the new status and dirty values from the table.
          Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.detachAll()
          return b_2.g(oldResult)
        }
      }
    }
    return n_2.h
  }


  /**
   * Success clears dirty and saves the event. A reply whose status is not success, or an error
   * parcel, is logged and returns n_2.h, and the event stays dirty for a later round.
   */
  private fun handleEventUpdateResult(
    event: Event,
    updateResult: RxParcel
  ): b_2 {
    if (updateResult.type === RxParcel.Type.ERROR) {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";ue_ne_" + event.serverId
              + ";" + updateResult.message + ";"
        )
      )

      Log.e("be:", "sync: event: update finished with error: " + updateResult.message)
    } else {
      val jsonResponse = (updateResult.gettMeta("json") as JSON?)
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          event.dirty = false
          Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao.save(event)
          updateResult.message = event.title + " updated with server id: " + event.serverId
          return b_2.g(updateResult)
        } else {
          Registry.getInstance().resolve(LogService::class.java).send(
            RxParcel(
              DateHelper.format(Date(), "yyyyMMddHHmmss") + ";ue_ne_server_res_failed;esi:"
                  + event.serverId + ";"
            )
          )

          Log.e("be:", "response is not success")
        }
      }
    }
    return n_2.h
  }

  /**
   * Picks one remote action for each dirty event: no server id means create, deletedByPartner
   * equal to 3 means delete, and anything else means update. For example, an event with server id
   * 42 and deletedByPartner 1 is sent as an update.
   */
  fun syncEvent(event: Event): b_2 {
    val oldResult = RxParcel("---")
    return if (event.serverId == null) {
      createEventRemotely(event, oldResult)
    } else if (event.deletedByPartner.toInt() == 3) {
      deleteEventRemotely(event, oldResult)
    } else {
      updateEventRemotely(event, oldResult)
    }
  }

  /**
   * Four cases. A message that has no server id and is deleted is only removed locally. One with
   * no server id is created. One with a server id is deleted remotely when flagged deleted, and
   * updated otherwise.
   */
  fun syncMessage(message: Message): b_2 {
    Log.d("be:", "working with message: " + message.text)
    val oldResult = RxParcel("m").setMeta("message", message)
    return if (message.serverId == null) {
      if (message.deleted) {
        Log.d("be:", "sync: msg: message marked as deleted and has no server id, delete it locally")
        Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.delete(message)
        b_2.g(oldResult)
      } else {
        createMessageRemotely(message, oldResult)
      }
    } else {
      if (message.deleted) {
        deleteMessageRemotely(message, oldResult)
      } else {
        updateMessageRemotely(message, oldResult)
      }
    }
  }

  /**
   * Maps a task name to its work; a name not listed here is passed through unchanged. Each branch
   * ends in a short string, which getAccountUpdates joins with the others.
   */
  fun runSyncTask(task: String): b_2 {
    Log.d("be:", "sch: processing schedule event: $task")
    if (task == "keys_updated") {
      // The flag is set before any work and cleared only in resetSyncTimestamps; while it stays
      // set, processUpdatesResponse adds keys_updated again on later rounds.
      Filesystem.getSharedPreferences().edit().putBoolean("shared_keys_updated", true).apply()
      val user = Registry.getInstance().resolve(UserService::class.java).loadFromServer(null)
        .o(e_2.b)
      // Keys are refreshed only for a registered user. resetSyncTimestamps then moves both the
      // event and the message timestamps far back, so the two refreshes that follow request a wide
      // window.
      val keysRefreshed = p_2(user, { loaded -> (loaded as User).isRegistered }, 0)
        .c { loaded -> refreshAllKeysForUser(loaded as User) }
      // reset last refresh timestamps, so we get all data again
      return m_2(keysRefreshed, { result -> resetSyncTimestamps(result as String?) }, k2.b_2.d)
        .c { result -> refreshEventsForSync(result as String) }
        .c { result -> refreshMessagesForSchedule(result as String) }
    }
    if (task == "key") {
      // The flag stays set until clearUpdateKeyFlag runs after updatePartnersSharedKeys, so
      // processUpdatesResponse adds key again on each round until then.
      Filesystem.getSharedPreferences().edit().putBoolean("update_shared_keys_required", true).apply()
      return Registry.getInstance().resolve(UserService::class.java).loadFromServer(null)
        .o(e_2.b)
        .c { user -> updatePartnerKeysIfRegistered(user as User) }
    }
    // Only triggers doRegistrationCheck; userCheckedResult ignores the parcel it gets and returns
    // a fixed string.
    if (task == "user") {
      return n2.k_2(
        Registry.getInstance().resolve(UserService::class.java).doRegistrationCheck(null)
          .o(e_2.b),
        { result -> userCheckedResult(result as RxParcel) },
        1
      )
    }
    // Gathers all saved event parcels into one list, so onEventsUpdated can decide by its size
    // whether anything arrived.
    if (task == "event") {
      return n2.k_2(
        refreshEventsRX().q().n()
          .o(e_2.b),
        { result -> onEventsUpdated(result as List<*>) },
        1
      )
    }
    if (task == "message") {
      return n2.k_2(
        refreshMessagesRX().q().n()
          .o(e_2.b),
        { result -> onMessagesUpdated(result as List<*>) },
        1
      )
    }
    if (task == "document") {
      return n2.k_2(
        refreshDocumentsRX().q().n()
          .o(e_2.b),
        { result -> onDocumentsUpdated(result as List<*>) },
        1
      )
    }
    return b_2.g(task)
  }

  /**
   * Used by the keys_updated branch. Unlike onEventsUpdated, onEventsUpdatedAfterKeys stamps
   * last_events_update even when no event came back.
   */
  fun refreshEventsForSync(event: String): b_2 {
    return n2.k_2(
      refreshEventsRX().q().n(),
      { result -> onEventsUpdatedAfterKeys(result as List<*>) },
      1
    )
  }

  /**
   * Message counterpart of refreshEventsForSync: onMessagesUpdatedAfterKeys stamps
   * last_messages_update whatever the list size.
   */
  fun refreshMessagesForSchedule(result: String): b_2 {
    return n2.k_2(
      refreshMessagesRX().q().n(),
      { messages -> onMessagesUpdatedAfterKeys(messages as List<*>) },
      1
    )
  }

  /**
   * Runs after the message upload in scheduleAccountUpdate. It only logs how many parcels came
   * back and leaves the timestamp preferences alone.
   */
  fun refreshMessagesAfterSync(result: String): b_2 {
    return n2.k_2(
      Registry.getInstance().resolve(BackendService::class.java).refreshMessagesRX().q()
        .n(),
      { messages -> logMessagesRefreshed(messages as List<*>) },
      1
    )
  }

  /**
   * Runs after the event upload in scheduleAccountUpdate; it logs the count of refreshed events
   * and does not write last_events_update.
   */
  fun refreshEventsAfterSync(result: String): b_2 {
    return n2.k_2(
      Registry.getInstance().resolve(BackendService::class.java).refreshEventsRX().q()
        .n(),
      { events -> logEventsRefreshed(events as List<*>) },
      1
    )
  }

  /**
   * The user argument is not read. sharedKeysUpdatedMessage formats the Long it receives, so 3
   * gives "3 shared keys updated, break".
   */
  fun refreshAllKeysForUser(user: User): b_2 {
    val keys = Registry.getInstance().resolve(EncryptionService::class.java)
      .refreshAllKeys()
    return n2.k_2(n2.f_2(keys), { count -> sharedKeysUpdatedMessage(count as Long) }, 1)
  }

  /**
   * A registered user is saved locally before the partner keys are updated, and the update flag is
   * cleared afterwards. An unregistered user ends the chain with n_2.h, so the flag stays set.
   */
  fun updatePartnerKeysIfRegistered(user: User): b_2 {
    return if (user.isRegistered) {
      Registry.getInstance().resolve(UserService::class.java).save(user)
      n2.k_2(
        Registry.getInstance().resolve(EncryptionService::class.java)
          .updatePartnersSharedKeys(),
        { result -> clearUpdateKeyFlag(result as RxParcel) },
        1
      )
    } else {
      n_2.h
    }
  }

  /**
   * Copies this round's timestamp into lastServerTimestamp and stores it as last_ui_update, so the
   * next poll starts from there. Both uploads are scheduled when any dirty row exists, and the
   * finished notice is sent in every case.
   */
  fun onUpdatesFinished(result: String?): Unit {
    lastServerTimestamp = temporaryServerTimestamp
    Filesystem.getSharedPreferences().edit()
      .putString("last_ui_update", DateHelper.format(lastServerTimestamp, "yyyyMMddHHmmss")).apply()

    if (needsToSync()) {
      Log.d("be:", "yes, need to be synced")
      syncEvents()
      syncMessages()
    }
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("is_loading_updates_finished"))
  }

  /**
   * Turns the news reply into a set of task names; a reply that lacks status success or an
   * updateinfos array returns n_2.h.
   */
  fun processUpdatesResponse(oldResult: RxParcel): b_2 {
    val jsonResponse = oldResult.gettMeta("json") as JSON?
    if (jsonResponse != null) {
      val status = jsonResponse.q("status").stringValue()
      val timestamp = jsonResponse.q("updated").longValue()
      val date = Date()
      if (timestamp != null) {
        Log.d("be:", "nw: got timestamp from server: $timestamp")
        // The server value is in seconds; one second is taken off before converting to
        // milliseconds, so 1000 becomes 999000 ms.
        date.time = (timestamp - 1) * 1000
        temporaryServerTimestamp = date
      }
      val responseArray = jsonResponse.q("updateinfos").array()
      if (status != null && status == "success" && responseArray != null) {
        val updateTypes =
          HashSet<String>()
        ListHelper.each(
          responseArray,
          { value -> collectUpdateType(updateTypes, value) }
        )
        // When the previous request is more than a day old, all four data tasks are forced,
        // whatever the server listed.
        if ((oldResult.gettMeta("last_req") as Date)
            .before(DateHelper.addDays(Date(), -1))
        ) {
          Log.d("be:", "force update all")
          updateTypes.add("user")
          updateTypes.add("event")
          updateTypes.add("message")
          updateTypes.add("document")
        }
        val appConfig = Filesystem.getSharedPreferences()
        if (appConfig.getBoolean("update_shared_keys_required", false)) updateTypes.add("key")
        if (appConfig.getBoolean("shared_keys_updated", false)) updateTypes.add("keys_updated")
        if (updateTypes.contains("key")) // the key update loads the user as well
          updateTypes.remove("user")
        // The keys_updated branch of runSyncTask refreshes events and messages itself, so the
        // separate user, event and message tasks are dropped; for example {user, event,
        // keys_updated, document} leaves {keys_updated, document}.
        if (updateTypes.contains("keys_updated")) {
          updateTypes.remove("user")
          updateTypes.remove("event")
          updateTypes.remove("message")
        }
        return b_2.g(updateTypes)
      }
    }
    return n_2.h
  }

  /**
   * Entries without a string value are skipped, and repeated names merge in the set.
   */
  fun collectUpdateType(updateTypes: HashSet<String>, value: JSON) {
    val dataType = value.stringValue()
    if (dataType != null) {
      updateTypes.add(dataType)
    }
  }

  /**
   * Fixes the run order as key, keys_updated, user, event, message, document, whatever the set
   * order, and drops other names; for example {document, event, foo} becomes [event, document].
   */
  fun buildUpdateResult(updateTypes: Set<String>): b_2 {
    val flatTypes = ArrayList<String>()
    if (updateTypes.contains("key")) flatTypes.add("key")
    if (updateTypes.contains("keys_updated")) flatTypes.add("keys_updated")
    if (updateTypes.contains("user")) flatTypes.add("user")
    if (updateTypes.contains("event")) flatTypes.add("event")
    if (updateTypes.contains("message")) flatTypes.add("message")
    if (updateTypes.contains("document")) flatTypes.add("document")
    return b_2.e(flatTypes)
  }

  fun sharedKeysUpdatedMessage(result: Long): String {
    return "$result shared keys updated, break"
  }

  /**
   * Removing shared_keys_updated stops keys_updated from being added again. The fixed old
   * timestamps widen the next incremental event and message requests.
   */
  fun resetSyncTimestamps(shared_keys_updated: String?) {
    val appConfig = Filesystem.getSharedPreferences()
    val editor = appConfig.edit()
    editor.remove("shared_keys_updated")
    editor.putString("last_events_update", "19990101000000")
    editor.putString("last_messages_update", "19990101000000")
    editor.apply()
  }

  /**
   * Stamps last_events_update with the current time whatever the result, and tells the UI that
   * events changed.
   */
  fun onEventsUpdatedAfterKeys(result: List<*>?): String {
    val date = Date()
    Filesystem.getSharedPreferences().edit()
      .putString("last_events_update", DateHelper.format(date, "yyyyMMddHHmmss")).apply()
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_events"))
    return "events_updated_after_keys"
  }

  /**
   * Stamps last_messages_update with the current time whatever the result, and tells the UI that
   * messages changed.
   */
  fun onMessagesUpdatedAfterKeys(result: List<*>?): String {
    val date = Date()
    Filesystem.getSharedPreferences().edit()
      .putString(
        "last_messages_update", DateHelper.format(date, "yyyyMMddHHmmss")
      ).apply()

    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_messages"))
    return "events_messages_updated_after_keys"
  }

  fun userCheckedResult(result: RxParcel): String {
    return "user_checked"
  }

  /**
   * A non-empty result moves last_events_update to now. An empty one leaves it unchanged and
   * schedules the event task instead. Either way the UI gets updated_events.
   */
  private fun onEventsUpdated(result: List<*>): String {
    if (result.size != 0) {
      val date = Date()
      Filesystem.getSharedPreferences().edit()
        .putString("last_events_update", DateHelper.format(date, "yyyyMMddHHmmss")).apply()
    } else {
      Registry.getInstance().resolve(BackendService::class.java).syncEvents()
    } // trigger sync events
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_events"))
    return "events_updated"
  }

  /**
   * Same rule for messages: a non-empty result stamps last_messages_update, and an empty one
   * schedules the message task.
   */
  fun onMessagesUpdated(result: List<*>): String {
    if (result.size != 0) {
      val date = Date()
      Filesystem.getSharedPreferences().edit()
        .putString("last_messages_update", DateHelper.format(date, "yyyyMMddHHmmss")).apply()
    } else {
      Registry.getInstance().resolve(BackendService::class.java).syncMessages()
    } // trigger sync messages
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_messages"))
    return "messages_updated"
  }

  /**
   * Stamps last_documents_update only when at least one document parcel arrived, and sends no UI
   * notice.
   */
  fun onDocumentsUpdated(result: List<*>): String {
    if (result.size != 0) {
      val date = Date()
      Filesystem.getSharedPreferences().edit()
        .putString(
          "last_documents_update", DateHelper.format(date, "yyyyMMddHHmmss")
        ).apply()
    }
    return "documents_updated"
  }

  fun joinStrings(strings: List<*>): String {
    return TextUtils.join(" ", strings)
  }

  /**
   * Ends the repeated key task: processUpdatesResponse adds key only while
   * update_shared_keys_required is stored.
   */
  fun clearUpdateKeyFlag(result: RxParcel): String {
    Filesystem.getSharedPreferences().edit()
      .remove("update_shared_keys_required").apply()
    return "keys_refreshed"
  }

  /**
   * Every dirty event goes through syncEvent, deleted ones included. Each is logged by server id,
   * which is null for events that were never uploaded.
   */
  private fun loadDirtyEvents(result: String): b_2 {
    val qb =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao.queryBuilder()
    qb.where(EventDao.Properties.Dirty.eq(true))
    val list = qb.list()
    ListHelper.each(list, { event -> Log.d("be:", "sync: dirty event: " + event.serverId) })
    return b_2.e(list)
  }

  /**
   * The query selects every dirty message and does not filter by the given user.
   */
  fun loadDirtyMessages(user: User): b_2 {
    val messageQuery =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession.messageDao.queryBuilder()
    messageQuery.where(MessageDao.Properties.Dirty.eq(true))
    return b_2.e(messageQuery.list())
  }

  /**
   * The reverse of resolveMessageEvent: before upload, the local event id on the in-memory Message
   * is replaced by the server id. A message with no event passes through. One whose event is
   * missing or not uploaded yet returns n_2.h; since it stays dirty, a later round tries it again.
   */
  fun resolveMessageEventServerId(message: Message): b_2 {
    if (message.eventId != null) {
      val eventqb =
        Registry.getInstance().resolve(DatabaseService::class.java).defSession.eventDao.queryBuilder()
      eventqb.where(EventDao.Properties.Id.eq(message.eventId))
      eventqb.limit(1)
      val event = eventqb.unique() as Event?
      if (event != null && event.serverId != null) {
        Log.d("be:", "sync: ev: found server id: " + event.serverId)
        message.eventId = event.serverId
        return b_2.g(message)
      }
      return n_2.h
    }
    return b_2.g(message)
  }

  fun syncedEventsMessage(result: List<*>): String {
    return "synced " + result.size + " events"
  }

  fun logEventsRefreshed(result: List<*>): String {
    Log.d("be:", "refreshed " + result.size + " events after sync")
    return "ok"
  }

  fun syncedMessagesMessage(result: Long): String {
    return "synced " + result + " messages"
  }

  fun logMessagesRefreshed(result: List<*>): String {
    Log.d("be:", "refreshed " + result.size + " messages after sync")
    return "ok"
  }

  /**
   * The UI is told about changed messages only when the count is non-zero.
   */
  private fun logMessagesUploaded(result: Long) {
    if (result != 0L) {
      Registry.getInstance().resolve(AppService::class.java)
        .send(RxParcel("updated_messages"))
    }
    Log.d("be:", "chat: sync: uploaded " + result + " messages")
  }

  /**
   * Runs one queued task. For message, it uploads dirty messages, counts the results, notifies the
   * UI when the count is not zero and then downloads messages. For event, it uploads dirty events,
   * gathers each result's message text and then downloads events. Other names are logged and end
   * in n_2.h.
   */
  fun scheduleAccountUpdate(task: String): b_2 {
    return if (task == "message") {
      // first synchronize data with server, errors are turned into error parcels
      val synced = n2.k_2(syncMessagesRX(), { error -> toErrorParcel(error as Throwable) }, 3)
      val counted = m_2(n2.f_2(synced), { count -> logMessagesUploaded(count as Long) }, k2.b_2.d)
      n2.k_2(counted, { count -> syncedMessagesMessage(count as Long) }, 1)
        .c { result -> refreshMessagesAfterSync(result as String) }
    } else if (task == "event") {
      val synced = n2.k_2(syncEventsRX(), { error -> toErrorParcelSync(error as Throwable) }, 3)
      val messages = n2.k_2(synced, { result -> getParcelMessage(result as RxParcel) }, 1)
        .q()
        .n()
      n2.k_2(messages, { results -> syncedEventsMessage(results as List<*>) }, 1)
        .c { result -> refreshEventsAfterSync(result as String) }
    } else {
      Log.d("be:", "skipping undefined event: $task")
      n_2.h
    }
  }

  private fun toErrorParcel(error: Throwable): RxParcel {
    return RxParcel(error.message, RxParcel.Type.ERROR)
  }

  fun toErrorParcelSync(error: Throwable): RxParcel {
    return RxParcel(error.message, RxParcel.Type.ERROR)
  }

  fun getParcelMessage(updateResult: RxParcel): String? {
    return updateResult.message
  }

  /**
   * Runs for each queued ExternalFile, and only a reply with no error, status 200 and data is
   * written. The target is <cache>/attachments/<author>/<name>, the same layout
   * createMessageOnServer reads attachments from. Both the author folder and the file must resolve
   * inside attachments, so a name such as ../x is rejected. An existing file is replaced, and the
   * UI then gets updated_messages.
   */
  fun saveDownloadedFile(download: ExternalFile) {
    val resultParcel =
      Registry.getInstance().resolve(NetworkingService::class.java)
        .performDownload(download.url)
    if (resultParcel.error == null && resultParcel.statusCode == 200 && resultParcel.data != null) {
      Log.d("msg: image:", "downloaded successfully " + resultParcel.data.size)
      val applicationContext: Context
      // Without an application instance there is no cache folder, so the downloaded data is
      // dropped.
      try {
        applicationContext = CommonUtils.getApplicationUsingReflection()
      } catch (e: Exception) {
        return
      }
      val cacheDir = applicationContext.getCacheDir()
      val attachmentsFolder = File(cacheDir.getAbsolutePath() + "/attachments/")
      val applicationFolder =
        File(cacheDir.getAbsolutePath() + "/attachments/" + download.author + "/")
      val attachmentFile = File(applicationFolder.getAbsolutePath() + "/" + download.name)
      if (!isInsideFolder(attachmentsFolder, applicationFolder)
        || !isInsideFolder(applicationFolder, attachmentFile)
      ) {
        Log.d("be:", "msg: image: attachment path outside of attachments folder, skipping")
        return
      }
      if (!applicationFolder.exists()) {
        Log.d("be:", "msg: image: directory created: " + applicationFolder.mkdirs())
      }
      if (attachmentFile.exists()) {
        attachmentFile.delete()
      }
      Log.d("be:", "writing to: " + attachmentFile.getAbsolutePath())
      FileOutputStream(attachmentFile.getAbsolutePath()).use({ fileOutputStream ->
        fileOutputStream.write(
          resultParcel.data
        )
      })
      Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_messages"))
    }
  }

  /**
   * Compares canonical paths, so .. segments are resolved first. The added separator stops a
   * sibling folder from matching: <cache>/attachments2/a fails against attachments, while
   * <cache>/attachments/5/a passes.
   */
  private fun isInsideFolder(folder: File, file: File): Boolean {
    val folderPath = folder.canonicalPath + File.separator
    return file.canonicalPath.startsWith(folderPath)
  }

  /**
   * Builds one parcel with a categories list and a documents list. Error parcels, a status other
   * than success, and an empty category array are only logged and return n_2.h.
   */
  fun parseDocumentsResponse(oldResult: RxParcel): b_2 {
    if (oldResult.type === RxParcel.Type.ERROR) {
      Log.d("be:", "docs: error by getting documents: " + oldResult.message)
    } else {
      val jsonResponse = oldResult.gettMeta("json") as JSON?
      val status = jsonResponse!!.q("status").stringValue()
      if (status != null && status == "success") {
        val categories = jsonResponse.q("document_categories").array()
        if (categories.size > 0) {
          Log.d("be:", "docs: got " + categories.size + " document_categories")
          val documents = ArrayList<Document>()
          val categoriesList = ArrayList<Category>()
          for (category in categories) {
            val categoryJson = category.q("category")
            if (categoryJson.type == JSON.Type.OBJECT) {
              val id = categoryJson.q("id").longValue()
              val name = categoryJson.q("name").stringValue()
              if (id != null && name != null) {
                val categoryDocument = Category()
                categoryDocument.id = id
                categoryDocument.name = name
                categoriesList.add(categoryDocument)
              }
            }
            // Documents are read from every entry, even when its category object is missing or
            // lacks id or name.
            val documentsArray = category.q("documents").array()
            for (document in documentsArray) {
              val doc = Document()
              doc.id = document.q("id").longValue()
              doc.title = document.q("title").stringValue("")
              doc.description = document.q("description").stringValue("")
              doc.categoryId = document.q("document_category_id").longValue()
              val from = document.q("from").stringValue()
              if (from != null) {
                doc.from = DateHelper.parse(from, GGConstants.jsonFormat)
              }
              val to = document.q("to").stringValue()
              if (to != null) {
                doc.to = DateHelper.parse(to, GGConstants.jsonFormat)
              }
              doc.fileName = document.q("image_filename").stringValue("")
              doc.fileLink = document.q("image_url").stringValue("")
              documents.add(doc)
            }
          }
          return b_2.g(
            RxParcel("get").setMeta("categories", categoriesList).setMeta("documents", documents)
          )
        } else {
          Log.d("be:", "docs: document categories not found in response")
        }
      } else {
        Log.d("be:", "docs: status is not success")
      }
    }
    return n_2.h
  }

  /**
   * Replaces both tables: all categories and documents are deleted before the parsed lists are
   * inserted, so anything the reply no longer lists disappears locally.
   */
  fun storeDocuments(oldResult: RxParcel) {
    val daoSession = Registry.getInstance().resolve(DatabaseService::class.java).defSession
    daoSession.categoryDao.deleteAll()
    daoSession.documentDao.deleteAll()
    val categories = oldResult.gettMeta("categories") as List<Category?>?
    for (i in categories!!) {
      daoSession.categoryDao.insert(i)
    }
    val docs = oldResult.gettMeta("documents") as List<Document?>?
    for (j in docs!!) {
      daoSession.documentDao.insert(j)
    }
    Log.d("be:", "processed " + docs.size + " documents and " + categories.size + " categories")
  }

  /**
   * The timestamp is written even for an empty result, while updated_documents is sent only when
   * something arrived.
   */
  fun onDocumentsRefreshed(result: List<*>) {
    Log.d("docs:", "refresh documents finished " + result.size)
    Filesystem.getSharedPreferences().edit()
      .putString(
        "last_documents_update", DateHelper.format(Date(), "yyyyMMddHHmmss")
      ).apply()
    if (result.size > 0) {
      Registry.getInstance().resolve(AppService::class.java)
        .send(RxParcel("updated_documents", RxParcel.Type.WAIT))
    }
  }

  /**
   * Turns each event of the reply into its own parcel with the keys id, meta, relations, chids,
   * deleted, created_at and, when present, key_id. An error parcel is logged and the event task is
   * scheduled again. An empty array or a status other than success returns n_2.h.
   */
  private fun handleEventsResponse(oldResult: RxParcel): b_2 {
    if (oldResult.type === RxParcel.Type.ERROR) {
      Log.d("sch: sync:", "error by getting events: " + oldResult.message)
      Registry.getInstance().resolve(BackendService::class.java).syncEvents()
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";re_e;" + oldResult.message
              + ";"
        )
      )
    } else {
      val jsonResponse = oldResult.gettMeta("json") as JSON?
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue()
        if (status != null && status == "success") {
          val events = jsonResponse.q("events").array()
          if (events.size > 0) {
            Log.d("sch: sync:", "events: got " + events.size + " events")
            val parcels = ArrayList<RxParcel>()
            for (event in events) {
              val id = event.q("id").longValue()
              Log.d("be:", "got event id: $id")
              val date = DateHelper.parse(
                event.q("created_at").stringValue(), GGConstants.jsonFormat,
                DateHelper.timezone_UTC
              )
              val meta = event.q("notes").stringValue()
              val relations = event.q("events_users").array()
              val childIds = event.q("children_events").array()
              // Events without id or notes are skipped. deleted_at on the event only sets the
              // deleted flag; such events are still passed on, so storeEvent can record the
              // deletion.
              if (id != null && meta != null) {
                val isDeleted =
                  event.q("deleted_at").stringValue() != null
                val relationsList = ArrayList<EventToUser>()
                for (relation in relations) {
                  val relationMapping = EventToUser()
                  relationMapping.eventId = id
                  // A missing user_id becomes -1, and a missing status becomes 0.
                  relationMapping.userId = relation.q("user_id").longValue(-1L)
                  relationMapping.isDeleted = relation.q("deleted_at").stringValue() != null
                  relationMapping.status = relation.q("status").longValue(0L).toInt().toByte()
                  relationsList.add(relationMapping)
                }
                val childIdsList = ArrayList<Long>()
                for (childId in childIds) {
                  val childIdLong = childId.q("child_id").longValue()
                  // A child link counts only when child_id is present and deleted_at is null, so
                  // removed children drop out of the list that storeEvent writes.
                  if (childIdLong != null && childId.q("deleted_at").stringValue() == null) {
                    childIdsList.add(childIdLong)
                  }
                }

                val parcel = RxParcel("").setMeta(
                  "id",
                  id
                ).setMeta(
                  "meta",
                  meta
                ).setMeta(
                  "relations",
                  relationsList
                ).setMeta(
                  "chids",
                  childIdsList
                ).setMeta(
                  "deleted",
                  isDeleted
                ).setMeta(
                  "created_at",
                  date
                )

                // key_id is set only when present; refreshEventsDecryptStep decides from its
                // presence whether to decrypt.
                val keyId = event.q("key_id").longValue()
                if (keyId != null) {
                  parcel.setMeta("key_id", keyId)
                }
                parcels.add(parcel)
              } else {
                Log.d("sync:", "events: id or meta not found in event")
              }
            }
            return b_2.e(parcels)
          } else {
            Log.d("sync:", "events: not found in response")
          }
        } else {
          Log.d("sch: sync:", "events: status is not success")
        }
      }
    }
    return n_2.h
  }

  /**
   * storeEvent needs this user to tell the current user's deletion relation apart from the
   * partner's.
   */
  private fun attachUserToEvents(oldResult: RxParcel, user: User): RxParcel {
    oldResult.setMeta("user", user)
    return oldResult
  }

  /**
   * With a success key parcel, the notes are decrypted with the symmetric key and replaced by the
   * UTF-8 plain text. On any failure the event is logged and passed on with its notes unchanged,
   * and saveEvent then decides by parsing them.
   */
  fun decryptEventMeta(
    oldResult: RxParcel,
    id: Long?,
    keyId: Long?,
    user: User?,
    symmKey: RxParcel
  ): b_2 {
    if (symmKey.type === RxParcel.Type.SUCCESS) {
      val key = symmKey.gettMeta("symmKey") as ByteArray?
      val meta = oldResult.gettMeta("meta") as String?
      val eventMetaEnc = SymmetricEncryption.decryptBase64(meta, key)
      if (eventMetaEnc != null) {
        oldResult.setMeta("meta", eventMetaEnc.getMessageAsUtf8String())
        return b_2.g(oldResult)
      } else {
        Registry.getInstance().resolve(LogService::class.java).send(
          RxParcel(
            DateHelper.format(Date(), "yyyyMMddHHmmss") + ";re_en_cgk;esi:" + id
                + " / key_id:" + keyId + " / upk:" + user!!.publicKey + ";"
          )
        )

      }
    } else {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";re_en_" + symmKey.message
              + ";esi:" + id + " / key_id:" + keyId + " / upk:" + user!!.publicKey + ";"
        )
      )

    }
    return b_2.g(oldResult)
  }

  /**
   * Hands back the undecrypted parcel, so a failed key lookup does not stop the other events.
   */
  fun recoverEventsError(oldResult: RxParcel, e: Throwable): b_2 {
    return b_2.g(oldResult)
  }

  /**
   * Events without key_id pass straight through to saveEvent.
   */
  private fun refreshEventsDecryptStep(oldResult: RxParcel): b_2 {
    val keyId = oldResult.gettMeta("key_id") as Long?
    val id = oldResult.gettMeta("id") as Long?
    val user = oldResult.gettMeta("user") as User?
    if (keyId != null) {
      val decrypted = Registry.getInstance().resolve(EncryptionService::class.java)
        .getSharedSymmKey(keyId)
        .c { symmKey -> decryptEventMeta(oldResult, id, keyId, user, symmKey as RxParcel) }
      // on error the event is passed on undecrypted
      return n2.k_2(decrypted, { error -> recoverEventsError(oldResult, error as Throwable) }, 2)
    }
    return b_2.g(oldResult)
  }

  /**
   * After detachAll, the local event is looked up by server id from the database; for a server id
   * not seen before, a new unread Event is made. Notes that do not parse into a non-null JSON
   * value end this event's chain with n_2.h.
   */
  private fun saveEvent(oldResult: RxParcel): b_2 {
    val id = oldResult.gettMeta("id") as Long?
    val meta = oldResult.gettMeta("meta") as String?
    val metaJSON: JSON = JSON.parse(meta)
    if (metaJSON.type == JSON.Type.NULL) {
      return n_2.h
    }
    val relations = oldResult.gettMeta("relations") as List<EventToUser>?
    val user: User? = oldResult.gettMeta("user") as User?
    val childIds = oldResult.gettMeta("chids") as List<Long>?
    val eventCreatedAt = oldResult.gettMeta("created_at") as Date?
    val wasDeleted = oldResult.gettMeta("deleted") as Boolean
    val defSession: DaoSession = Registry.getInstance().resolve(DatabaseService::class.java).defSession
    val eventDao = defSession.eventDao
    eventDao.detachAll()
    val qb = eventDao.queryBuilder()
    qb.where(EventDao.Properties.ServerId.eq(id))
    qb.limit(1)
    var event: Event? = qb.unique()
    if (event == null) {
      event = Event()
      event.serverId = id
      event.isRead = false
    }
    if (eventCreatedAt != null) {
      event.created = eventCreatedAt
    }
    return b_2.g(
      event
    )
      .c { found ->
        storeEvent(meta, wasDeleted, relations, user, oldResult, eventDao, childIds, found as Event)
      }
  }

  /**
   * isSameAs is evaluated before restoreFromJsonRepresentation overwrites the fields, so it
   * compares against the stored state. For a server deletion, each deleted relation adds 1 when it
   * is the current user's and 2 otherwise: both users' deletions give 3, only the partner's gives
   * 2. For a local deletion the author decides between 1 and 2. Values 1 and 3 are not saved; any
   * other value is saved together with its child links.
   */
  private fun storeEvent(
    meta: String?,
    wasDeleted: Boolean,
    relations: List<EventToUser>?,
    user: User?,
    oldResult: RxParcel,
    eventDao: EventDao,
    childIds: List<Long>?,
    event: Event
  ): b_2 {
    val unchanged = event.isSameAs(meta)
    event.restoreFromJsonRepresentation(meta)
    val deleted = event.deleted
    val dirty = event.dirty
    if (wasDeleted) {
      event.deleted = true
      event.deletedByPartner = 0
      for (relation in relations!!) {
        if (relation.isDeleted) {
          if (relation.userId == user!!.id) {
            event.deletedByPartner++
            continue
          }
          event.deletedByPartner = (event.deletedByPartner + 2).toByte()
        }
      }
    } else if (deleted) {
      event.deletedByPartner = 0
      if (Objects.equals(event.author, user!!.id)) {
        event.deletedByPartner++
      } else {
        event.deletedByPartner = (event.deletedByPartner + 2).toByte()
      }
    }
    val deletedByPartner = event.deletedByPartner
    if (deletedByPartner.toInt() != 1 && deletedByPartner.toInt() != 3) {
      oldResult.setMeta("event", event)
      // The event stays dirty only when deleted and dirty, both read after
      // restoreFromJsonRepresentation, were true.
      event.dirty = deleted && dirty
      if (unchanged) {
        event.isRead = false
      }
      eventDao.save(event)
      val eventToChildDao = Registry.getInstance().resolve(DatabaseService::class.java)
        .defSession.eventToChildDao
      // remove the previous child links of the event
      val qb = eventToChildDao.queryBuilder()
      // Old links are deleted before the new ones are written, so afterwards the stored links
      // equal childIds. executeDeleteWithoutDetachingEntities leaves cached EventToChild objects
      // in place, so they are detached next.
      qb.where(EventToChildDao.Properties.EventId.eq(event.id))
      qb.buildDelete().executeDeleteWithoutDetachingEntities()
      eventToChildDao.detachAll()
      for (childId in childIds!!) {
        val child = EventToChild()
        child.eventId = event.id
        child.childId = childId
        eventToChildDao.save(child)
      }
      return b_2.g(oldResult)
    }
    return n_2.h
  }

  /**
   * Builds one parcel per message, carrying the Message and the current user. Messages without id,
   * author or created_at, or with no relation for the current user, are skipped. An error parcel
   * is logged and the message task is scheduled again.
   */
  private fun handleMessagesResponse(
    date: Date,
    oldResult: RxParcel
  ): b_2 {
    if (oldResult.type === RxParcel.Type.ERROR) {
      Log.d("be:", "chat: sync: error by getting messages: " + oldResult.message)
      Registry.getInstance().resolve(BackendService::class.java).syncMessages()
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";rm_e;" + oldResult.message
              + ";"
        )
      )

    } else {
      val jsonResponse = oldResult.gettMeta("json") as JSON?
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue()
        if (status != null && status == "success") {
          val messages = jsonResponse.q("messages").array()
          if (messages.size > 0) {
            val currentUser = oldResult.gettMeta("user") as User?
            val parcels = ArrayList<RxParcel>()
            for (message_json in messages) {
              val id = message_json.q("id").longValue()
              var content = message_json.q("content").stringValue()
              if (content == null) {
                content = ""
              }
              val authorId = message_json.q("user_id").longValue()
              val dateStr = message_json.q("created_at").stringValue()
              val relations = message_json.q("messages_users").array()
              if (id != null && authorId != null && dateStr != null) {
                val relationsList = ArrayList<MessageToUser>()
                for (relation in relations) {
                  val relUserId = relation.q("user_id").longValue()
                  if (relUserId != null) {
                    val relationMapping = MessageToUser()
                    relationMapping.userId = relUserId
                    relationMapping.messageId = id
                    relationMapping.status = relation.q("status").longValue(0L).toInt().toByte()
                    relationMapping.deletedAt = relation.q("deleted_at").stringValue("")
                    relationsList.add(relationMapping)
                  }
                }

                // the relation of the current user
                val ownUserRelation = ListHelper.find(relationsList,
                  { relation -> isUserRecipient(currentUser!!, relation) })
                // Example: current user 5, author 7, relations for user 5 with status 4 and user 7
                // with status 6. The own relation is found, status becomes 4, isRead is true and
                // partner is 7.
                if (ownUserRelation != null) {
                  val message = Message()
                  message.serverId = id
                  message.text = content
                  message.author = authorId
                  message.type = message_json.q("message_type")
                    .integerValue().toByte()
                  // For the user's own messages, the status comes from the other user's relation,
                  // and the message counts as deleted when the own relation has a deleted_at.
                  if (!authorId.equals(currentUser!!.id)) {
                    message.status = ownUserRelation.status
                    message.isRead = message.status >= 4 // messages_users shared read status
                    message.partner = authorId
                  } else {
                    message.isMy = true
                    message.isRead = true // by default, we have all our messages read
                    val otherUserRelation = ListHelper.find(relationsList,
                      { relation -> isOtherUserRecipient(currentUser, relation) })
                    if (otherUserRelation != null) {
                      message.status = otherUserRelation.status
                    }
                    // handle situation, when this message was deleted by current user
                    if (ownUserRelation.deletedAt != "") {
                      message.deleted = true
                    }
                  }
                  // Takes the first relation of another user as the partner, overriding the author
                  // set above for received messages.
                  val relationShouldExists = ListHelper.find(relationsList,
                    { relation -> isNotUserRecipient(currentUser, relation) })
                  if (relationShouldExists != null) {
                    message.partner = relationShouldExists.userId
                    if (relationShouldExists.deletedAt != "") {
                      // message was deleted by recipient, we check if deletion happened more than 2 weeks ago
                      val deletedByPartner =
                        DateHelper.parse(
                          relationShouldExists.deletedAt,
                          GGConstants.jsonFormat,
                          DateHelper.timezone_UTC
                        )
                      // date is when the refresh began. When the partner's deletion time plus 14
                      // days lies before it, the text becomes the marker string, and
                      // decryptMessageIfNeeded then passes the message on without decrypting.
                      if (deletedByPartner != null && date
                          .after(
                            DateHelper.addDays(
                              deletedByPartner,
                              14
                            )
                          )
                      ) {
                        message.text = "deleted_by_partner"
                      }
                    }
                  }
                  message.date =
                    DateHelper.parse(
                      dateStr,
                      GGConstants.jsonFormat,
                      DateHelper.timezone_UTC
                    )
                  // key_id becomes seckey; a non-null seckey makes decryptMessageIfNeeded fetch
                  // the shared key.
                  message.seckey = message_json.q("key_id").longValue()
                  message.eventId = message_json.q("event_id").longValue()
                  message.fileLink = message_json.q("image_url").stringValue("")
                  message.fileName = message_json.q("image_filename").stringValue("")
                  message.child = message_json.q("child_id").longValue()
                  parcels.add(
                    RxParcel("get")
                      .setMeta("message", message)
                      .setMeta("user", currentUser)
                  )
                } else {
                  Log.d("be:", "chat: sync: message relation not found, skipping")
                }
              } else {
                Log.d("be:", "chat: sync: message inconsistent, skipping")
              }
            }
            return b_2.e(parcels)
          } else {
            Log.d("be:", "chat: sync: events not found in response")
          }
        } else {
          Log.d("be:", "sync: status is not success")
        }
      }
    }
    return n_2.h
  }

  private fun setMessagesUser(oldResult: RxParcel, user: User): RxParcel {
    oldResult.setMeta("user", user)
    return oldResult
  }

  fun isOtherUserRecipient(user: User, messageUser: MessageToUser): Boolean {
    return messageUser.userId != user.id
  }

  fun isUserRecipient(user: User, messageUser: MessageToUser): Boolean {
    return messageUser.userId == user.id
  }

  fun isNotUserRecipient(user: User, messageUser: MessageToUser): Boolean {
    return messageUser.userId != user.id
  }

  /**
   * With a success key parcel, the base64 text is decrypted and the message is put back into the
   * parcel. When decryption gives no result, or the key lookup failed, the case is logged, the
   * text becomes an error string with the chat_not_encrypted translation, the changed message is
   * set on the parcel and n_2.h is returned.
   */
  fun decryptMessageContent(
    message: Message,
    user: User?,
    relatedPartner: RxParcel,
    symmKey: RxParcel
  ): b_2 {
    Log.d("conditionBackend", "2. " + symmKey.type)
    if (symmKey.type === RxParcel.Type.SUCCESS) {
      val key = symmKey.gettMeta("symmKey") as ByteArray?
      if (key == null) {
        Log.d("be:", "sync: msg: enc: cannot decrypt - cannot get key")

        Registry.getInstance().resolve(LogService::class.java).send(
          RxParcel(
            DateHelper.format(Date(), "yyyyMMddHHmmss") + ";rm_en_cgk;msi:" + message.serverId
                + " / key_id:" + message.seckey + " / upk:" + user!!.publicKey + ";"
          )
        )

        message.text = "Error 1312: " + CommonUtils.i18n("chat_not_encrypted")
      }
      val decryptedParts = SymmetricEncryption.decryptBase64(message.text, key)
      if (decryptedParts != null) {
        message.text = decryptedParts.getMessageAsUtf8String()
        relatedPartner.setMeta("message", message)
        return b_2.g(relatedPartner)
      }
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";rm_en_cten;msi:" + message.serverId
              + " / key_id:" + message.seckey + " / upk:" + user!!.publicKey + ";"
        )
      )

      Log.d("be:", "sync: msg: enc: cannot decrypt with given shared key")
      message.text = "Error 1321: " + CommonUtils.i18n("chat_not_encrypted")
    } else {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";rm_en_" + symmKey.message
              + ";msi:" + message.serverId + " / key_id:" + message.seckey + " / upk:" + user!!.publicKey + ";"
        )
      )

      message.text = "Error 1328: " + CommonUtils.i18n("chat_not_encrypted")
    }
    relatedPartner.setMeta("message", message)
    return n_2.h
  }

  /**
   * Messages without seckey, and those holding the deleted-by-partner marker, pass on unchanged;
   * all others go through decryptMessageContent with the shared key for their seckey.
   */
  private fun decryptMessageIfNeeded(relatedPartner: RxParcel): b_2 {
    val message = relatedPartner.gettMeta("message") as Message?
    val user = relatedPartner.gettMeta("user") as User?
    if (message!!.seckey != null) {
      if (message.text == "deleted_by_partner") {
        return b_2.g(relatedPartner)
      } else {
        return Registry.getInstance().resolve(EncryptionService::class.java)
          .getSharedSymmKey(message.seckey)
          .c { symmKey -> decryptMessageContent(message, user, relatedPartner, symmKey as RxParcel) }
      }
    } else {
      Log.d("be:", "msg.seckey is deleled by: " + message.author)
      return b_2.g(relatedPartner)
    }
  }

  /**
   * Turns the event's server id into the local row id. This needs that event stored first;
   * otherwise the parcel is marked ERROR and saveMessageFromParcel ignores it.
   */
  private fun resolveMessageEvent(oldResult: RxParcel): RxParcel {
    val message = oldResult.gettMeta("message") as Message?
    if (message!!.eventId != null) {
      val eventqb =
        Registry.getInstance().resolve(DatabaseService::class.java)
          .defSession.eventDao.queryBuilder()
      eventqb.where(
        EventDao.Properties.ServerId.eq(message.eventId)
      )
      eventqb.limit(1)
      val event = eventqb.unique() as Event?
      if (event != null) {
        message.eventId = event.id
        oldResult.setMeta("message", message)
      } else {
        // the event is not known locally, the message is not stored
        oldResult.type = RxParcel.Type.ERROR
      }
    }
    return oldResult
  }

  /**
   * Matches the stored row by server id after detachAll, so the query reads the database and not
   * cached objects.
   */
  private fun saveMessageFromParcel(oldResult: RxParcel) {
    if (oldResult.type === RxParcel.Type.ERROR) {
      return
    }
    val daoSession = Registry.getInstance().resolve(DatabaseService::class.java).defSession
    val messageDao = daoSession.messageDao
    messageDao.detachAll()
    val message = oldResult.gettMeta("message") as Message?
    message!!.dirty = false
    Log.d("chat:", "got updated/inserted image: " + message.text + " :: " + message.serverId)

    // get by server id
    val qb = messageDao.queryBuilder()
    qb.where(MessageDao.Properties.ServerId.eq(message.serverId))
    qb.limit(1)
    val realMessage = qb.unique() as Message?
    if (realMessage != null) {
      // For the user's own messages, the status comes from the recipient's relation; a local
      // deletion not yet synced stays dirty. Other messages only gain bit 2, and a write happens
      // only when that changes the status. For example, 4 becomes 6, while 6 stays as it is.
      if (message.isMy) {
        realMessage.status = message.status
        realMessage.dirty = realMessage.deleted
        messageDao.update(realMessage)
      } else {
        Log.d(
          "be:", "chat: message is old, old status: " + realMessage.status + " new: "
              + message.status + " author: " + message.author
        )
        val oldStatus = realMessage.status
        realMessage.status = (realMessage.status.toInt() or 2).toByte()
        if (oldStatus != realMessage.status && !realMessage.deleted) {
          realMessage.dirty = true
          messageDao.update(realMessage)
        }
      }
    } else {
      Log.d(
        "be:", "chat: message is new, status: " + message.status + " :: "
            + (message.status.toInt() and 2) + " "
      )
      // A new message that is not deleted and lacks the value 2 in its status gets that value and
      // becomes dirty, so the next message upload sends it; for example status 4 is stored as 6
      // and dirty.
      if ((message.status.toInt() and 2) == 0 && !message.deleted) {
        Log.d("be:", "chat: mark as received")
        message.status = (message.status.toInt() or 2).toByte()
        message.dirty = true
      }
      messageDao.save(message)
    }
    Log.d("be:", "chat: got message " + message.id + " is dirty? " + message.dirty)
  }

  /**
   * Builds a multipart body with fixed content and filename fields and the log file attached as
   * octet-stream under remote_log[log_file]; the body goes into the request meta for sendLogsApi.
   */
  fun buildLogRequest(logFile: File, oldResult: RxParcel): b_2 {
    val builder = s_2()
    builder.c(u_2.f)
    builder.a("remote_log[content]", "android_1.0.4298")
    builder.a("remote_log[filename]", LogService.logFilename)
    Registry.getInstance().resolve(NetworkingService::class.java)
    Uri.fromFile(logFile)
    val mediaType = D0.a_2.f0("application/octet-stream")
    builder.c.add(V0.a_2.j("remote_log[log_file]", LogService.logFilename, A_2(mediaType, logFile)))
    oldResult.setMeta("request", builder.b())
    return b_2.g(oldResult)
  }

  /**
   * An error parcel is passed on as is. On success, the returned id is copied into the caller's
   * parcel. Any other reply is turned into an ERROR parcel and still emitted.
   */
  fun handleLogUploadResult(
    oldResult: RxParcel,
    networkResult: RxParcel
  ): b_2 {
    if (networkResult.type === RxParcel.Type.ERROR) {
      return b_2.g(networkResult)
    } else {
      val jsonResponse = networkResult.gettMeta("json") as JSON?
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          val id = jsonResponse.q("id").longValue()
          if (id != null) {
            oldResult.setMeta("id", id)
            return b_2.g(networkResult)
          }
        }
      }
    }
    networkResult.type = RxParcel.Type.ERROR
    return b_2.g(networkResult)
  }

  fun sendLogsRemote(oldResult: RxParcel): b_2 {
    return sendLogsApi(oldResult)
  }

  fun createMessageRemote(oldResult: RxParcel): b_2 {
    return createMessage(oldResult)
  }

  /**
   * Builds the multipart message body: created_at, partner, type, and optionally child, event and
   * an attachment. Text is encrypted through prepareMessageEncryption when required; otherwise it
   * is added as plain content and the body goes into the request meta.
   */
  fun createMessageOnServer(
    message: Message,
    oldResult: RxParcel
  ): b_2 {
    Log.d("be:", "chat: sync: create message on server")
    val builder = s_2()
    builder.c(u_2.f)
    builder.a(
      "message[created_at]",
      DateHelper.format(message.date, "yyyy-MM-dd HH:mm:ss")
    )
    builder.a("partner_id", "" + message.partner)
    builder.a("message[message_type]", message.type.toString())
    if (message.child != null) {
      builder.a("message[child_id]", "" + message.child)
    }
    if (message.eventId != null) {
      builder.a("message[event_id]", "" + message.eventId)
    }
    // The attachment is read from <cache>/attachments/<author>/<fileName> and used only when it
    // exists inside attachments. Any failure here only logs, and the message is sent without the
    // file.
    if (!(message.fileName == "")) {
      try {
        val application = CommonUtils.getApplicationUsingReflection()
        val cacheDir = application.getCacheDir()
        val attachmentFile =
          File(cacheDir.getAbsolutePath() + "/attachments/" + message.author + "/" + message.fileName)
        Log.d(
          "be:",
          "pdf: msg: sync: got file " + attachmentFile.exists() + " " + attachmentFile.getAbsolutePath()
        )
        if (attachmentFile.exists()
          && isInsideFolder(File(cacheDir.getAbsolutePath() + "/attachments/"), attachmentFile)
        ) {
          val networkService =
            Registry.getInstance().resolve(NetworkingService::class.java)
          val uri: Uri
          // The URI only serves the MIME lookup: PDFs use a file URI and other files a
          // FileProvider content URI, while the part itself is built from the File.
          uri = if (message.fileName.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            Uri.fromFile(attachmentFile)
          } else {
            FileProvider.d(
              application.getApplicationContext(),
              attachmentFile
            )
          }
          val name = message.fileName
          val mimeType = networkService.getMimeType(uri)
          val mediaType = D0.a_2.f0(mimeType)
          builder.c.add(V0.a_2.j("message[document]", name, A_2(mediaType, attachmentFile)))
        }
      } catch (e: Exception) {
        Log.e("be:", "msg: sync: cannot create message attachment")
      }
    }
    // Non-blank text is encrypted unless the type is 1; blank text and type 1 are sent as plain
    // content.
    if (message.text.trim { it <= ' ' } != "" && message.type.toInt() != 1) {
      // here we prepare encryption
      return Registry.getInstance().resolve(UserService::class.java).lastUser
        .c { user -> prepareMessageEncryption(message, builder, oldResult, user as User) }
    } else {
      builder.a("message[content]", message.text)
      oldResult.setMeta("request", builder.b())
      return b_2.g(oldResult)
    }
  }

  /**
   * Needs both the SharedKey and the user's private key from the key parcel. The text is encrypted
   * with the derived symmetric key and sent as base64 with the key's server id. Any failure is
   * logged and returns n_2.h.
   */
  private fun encryptMessageWithKey(
    message: Message,
    builder: s_2,
    oldResult: RxParcel,
    user: User,
    partner: Partner,
    theKey: RxParcel
  ): b_2 {
    if (theKey.type === RxParcel.Type.SUCCESS) {
      val key = theKey.gettMeta("key") as SharedKey?
      val privateUserKey = theKey.gettMeta("user_private") as PrivateKey?
      if (key != null && privateUserKey != null) {
        val symmetricKey = key.getSymmetricKey(privateUserKey)
        // Only a 32-byte symmetric key is used; any other length is logged and this attempt ends
        // without a request body.
        if (symmetricKey.size == 32) {
          val encrResult = SymmetricEncryption.encrypt(message.text, symmetricKey)
          if (encrResult != null) {
            builder.a(
              "message[content]",
              encrResult.getCompoundAsBase64String()
            )
            builder.a("message[key_id]", key.serverId.toString())
            oldResult.setMeta("request", builder.b())
            return b_2.g(oldResult)
          } else {
            Registry.getInstance().resolve(LogService::class.java).send(
              RxParcel(
                DateHelper.format(Date(), "yyyyMMddHHmmss") + ";cm_en_cnt_ecrpt;upk:" + user.publicKey
                    + " / ppk:" + partner.publicKey
                    + " / uprk:" + privateUserKey.algorithm
                    + " / sk:" + key.serverId
                    + ";"
              )
            )

          }
        } else {
          Registry.getInstance().resolve(LogService::class.java).send(
            RxParcel(
              DateHelper.format(Date(), "yyyyMMddHHmmss") + ";ce_en_s2s;upk:" + user.publicKey
                  + " / ppk:" + partner.publicKey
                  + " / uprk:" + privateUserKey.algorithm
                  + " / sk:" + key.serverId
                  + ";"
            )
          )

        }
      }
    }
    return n_2.h
  }

  /**
   * The partner is the entry in user.partners whose id equals message.partner. Without one,
   * nothing is encrypted and n_2.h is returned.
   */
  fun prepareMessageEncryption(
    message: Message,
    builder: s_2,
    oldResult: RxParcel,
    user: User
  ): b_2 {
    val partner = ListHelper.find(user.partners,
      { candidate -> isMessagePartner(message, candidate) })
    if (partner == null) {
      Log.d("be:", "sync: msg: enc: cannot get message partner")
      return n_2.h
    } else {
      return Registry.getInstance().resolve(EncryptionService::class.java)
        .getLastSharedKey(partner)
        .c { theKey -> encryptMessageWithKey(message, builder, oldResult, user, partner, theKey as RxParcel) }
    }
  }

  fun isMessagePartner(message: Message, partner: Partner): Boolean {
    return partner.id == message.partner
  }

  /**
   * Sends only the new status with PUT to the message's server id; the trigger argument is not
   * read.
   */
  fun sendMessageReadUpdate(readStatus: Byte, serverMessageId: Long, trigger: String): b_2 {
    val json = JSONBuilder.`object`().v("status", readStatus).build()
    val parcel = RxParcel("").setMeta("request", json)
    return Registry.getInstance().resolve(BackendService::class.java)
      .updateMessage(parcel, serverMessageId)
  }

  /**
   * Finds the row by server id; when it exists, it sets the status, marks it read and dirty, and
   * saves it. The UI is notified whether or not a row was found.
   */
  fun updateMessageReadStatus(readStatus: Byte, serverMessageId: Long, trigger: String) {
    val daoSession =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession
    val messageDao = daoSession.messageDao
    val qb = messageDao.queryBuilder()
    qb.where(MessageDao.Properties.ServerId.eq(serverMessageId))
    qb.limit(1)
    val message = qb.unique() as Message?
    if (message != null) {
      message.status = readStatus
      message.dirty = true
      message.isRead = true
      messageDao.save(message)
    }
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("message_read_status_changed"))
  }

  /**
   * Clears dirty only on a success reply; an error is logged and the row stays dirty for the next
   * upload.
   */
  fun handleMessageReadResponse(serverMessageId: Long, oldResult: RxParcel) {
    if (oldResult.type === RxParcel.Type.ERROR) {
      Registry.getInstance().resolve(LogService::class.java).send(
        RxParcel(
          DateHelper.format(Date(), "yyyyMMddHHmmss") + ";mmr_ne_" + oldResult.message
              + ";msi:" + serverMessageId + ";"
        )
      )

    } else {
      val jsonResponse = oldResult.gettMeta("json") as JSON?
      if (jsonResponse != null) {
        val status = jsonResponse.q("status").stringValue("")
        if (status == "success") {
          val daoSession =
            Registry.getInstance().resolve(DatabaseService::class.java).defSession
          val messageDao = daoSession.messageDao
          val qb = messageDao.queryBuilder()
          qb.where(MessageDao.Properties.ServerId.eq(serverMessageId))
          qb.limit(1)
          val message = qb.unique() as Message?
          if (message != null) {
            message.dirty = false
            messageDao.save(message)
          }
          Log.d("be:", "chat: message status saved")
        }
      }
    }
  }

  /**
   * Soft delete: the row is marked deleted and dirty instead of being removed. The scheduled
   * message task then lets syncMessage delete it locally or on the server.
   */
  fun deleteMessageLocally(id: Long, s: String) {
    val daoSession =
      Registry.getInstance().resolve(DatabaseService::class.java).defSession
    val messageDao = daoSession.messageDao
    val message = messageDao.load(id)
    if (message != null) {
      message.deleted = true
      message.dirty = true
      messageDao.save(message)
    }
    Registry.getInstance().resolve(AppService::class.java).send(RxParcel("updated_messages"))
    Registry.getInstance().resolve(BackendService::class.java).syncMessages()
  }

  companion object {
    /**
     * 1024 * 1024 = 1,048,576 bytes, stored as a Long.
     */
    const val UPLOAD_BYTES_LIMIT = (1024 * 1024).toLong()

    /**
     * Holds the same text as the literal log tag used in the methods above.
     */
    private val TAG = "be:"
  }
}
