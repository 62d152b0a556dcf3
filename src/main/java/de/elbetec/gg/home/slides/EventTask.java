/*
 * Bundles many small callbacks into one class. The int mode picks the branch, and t and v are the
 * two captured objects that each branch casts to its own types. Chat, event, login and
 * password-reset screens reach it through the mapper and consumer methods. The event store uses it
 * for database work: deleting events, recording dropped-event counts, purging events that hit the
 * retry limit, and loading a send batch with its metadata. The mode must match both the interface
 * method called and the types of t and v, because unlisted modes fall to each method's default
 * branch and its casts.
 */
package de.elbetec.gg.home.slides;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.elbetec.gg.home.slides.chat.ChatDelegate;
import de.elbetec.gg.home.slides.chat.ChatPath;
import de.elbetec.gg.home.slides.chat.GetFileActionsView;
import de.elbetec.gg.home.slides.event.EditEventController;
import de.elbetec.gg.home.slides.event.EventController;
import de.elbetec.gg.home.slides.event.EventView;
import de.elbetec.gg.login.LoginController;
import de.elbetec.gg.login.PasswordRememberController;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import transport.TransportContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class EventTask
		implements functions.Mapper, functions.RxConsumer, de.elbetec.libs.utils.ListHelper.ListFilter, synchronization.CriticalSection, eventstore.DatabaseTask, config.Configurator {

	/**
	 * The same number means different things in different methods; for example, apply has a case 0
	 * but accept does not, so 0 sent to accept takes its default.
	 */
	public final int mode;
	public final java.lang.Object t;
	public final java.lang.Object v;

	/**
	 * The argument order is captured target, then mode, then the second captured value.
	 */
	public EventTask(final java.lang.Object t, final int mode, final java.lang.Object v) {
		this.mode = mode;
		this.t = t;
		this.v = v;
	}

	@Override
	public final java.lang.Object execute() {
		switch (mode) {
			case 13:
				// Mode 13: t is the uploader and v holds the ids of the events to delete.
				eventstore.EventStore transportBackend = (eventstore.EventStore) ((uploader.EventUploader) t).eventStore;
				Iterable<Long> ids = (Iterable<Long>) v;
				// Skips the statement when no ids are given, so an empty IN clause is never built.
				if (ids.iterator().hasNext()) {
					transportBackend.getDatabase().compileStatement(
							"DELETE FROM events WHERE _id in " + eventstore.EventStore.toInClause(ids))
							.execute();
				}
				return null;
			default:
				// Default: v maps each transport name to a count of events dropped for an invalid
				// payload, and each entry is recorded separately in the uploader's metrics store.
				uploader.EventUploader client = (uploader.EventUploader) t;
				//noinspection unchecked
				Map<String, Integer> countMap =
						(Map<String, Integer>) v;
				for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
					long count = entry.getValue();
					metrics.DropReason reason =
							metrics.DropReason.INVALID_PAYLOD;
					String transportName = entry.getKey();
					((eventstore.EventStore) client.metricsStore).recordDroppedEvent(count, reason, transportName);
				}
				return null;
		}
	}

	@Override
	public final java.lang.Object apply(final java.lang.Object value) {
		switch (mode) {
			case 0:
				return ((SingleChatView) t).handleExportChoice((de.elbetec.libs.layout.YButton) v,
						(PopUp.ClickType) value);
			case 5:
				return ChatDelegate.handlePopUpClick((Navigator) t, (String) v,
						(de.elbetec.gg.ui.sideMenu.PopUp.PopUp.ClickType) value);
			case 11:
				return ((LoginController) t).handleLoginResult((de.elbetec.gg.ui.buttons.GreenButton) v,
						(de.elbetec.libs.common.RxParcel) value);
			case 12:
				return ((PasswordRememberController) t).handleRequestResult(
						(de.elbetec.gg.ui.buttons.GreenButton) v, (de.elbetec.libs.common.RxParcel) value);
			case 15:
				// Mode 15 first runs the SQL statement passed in v, so the count below sees its
				// changes.
				SQLiteDatabase db = (SQLiteDatabase) value;
				eventstore.EventStore transportBackend = (eventstore.EventStore) t;
				db.compileStatement((String) v).execute();
				Cursor c = db.rawQuery(
						"SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
						null);
				try {
					// Gives one row per transport name, so three transports with exhausted events
					// record three separate drops.
					while (c.moveToNext()) {
						long count = c.getInt(0);

						String transportName = c.getString(1);
						metrics.DropReason reason =
								metrics.DropReason.MAX_RETRIES_REACHED;
						transportBackend.recordDroppedEvent(count, reason, transportName);
					}
				} finally {
					// Closed in finally so the cursor is released even if recording a drop throws.
					c.close();
				}
				// The delete must follow the count, or the metrics would see no rows; it uses the
				// same threshold of 16 attempts as the query.
				db.compileStatement(/* language=SQLite */ "DELETE FROM events WHERE num_attempts >= 16").execute();
				return null;
			default:
				// Default: v is the transport context. It loads up to loadBatchSize events at the
				// context's own priority, tops up the batch from the other priorities, and then
				// attaches stored metadata to each event.
				db = (SQLiteDatabase) value;
				transportBackend = (eventstore.EventStore) t;
				eventstore.EventStoreConfig limiter = transportBackend.config;
				int limit = limiter.loadBatchSize;
				TransportContext backendName = (TransportContext) v;
				ArrayList<eventstore.PersistedEvent> eventRecords = transportBackend.loadEvents(db, backendName, limit);
				// fill the remaining batch with events of the other priorities
				Iterator<priorities.PriorityLevel> prioriyIterator = Arrays.asList(priorities.PriorityLevel
						.values()).iterator();
				while (prioriyIterator.hasNext()) {
					priorities.PriorityLevel pri =
							prioriyIterator.next();
					// The context's own priority was loaded above, so it is skipped here.
					if (pri != backendName.priority) {
						int difference = eventRecords.size();
						// For example, a batch size of 100 with 60 events loaded leaves 40 for the
						// next priority; once the list holds 100, the loop stops and later
						// priorities are not queried.
						int remainingLimit = limiter.loadBatchSize - difference;
						if (remainingLimit <= 0) {
							break;
						}
						ArrayList<eventstore.PersistedEvent> priorityEvents = transportBackend.loadEvents(db, backendName.withPriority(pri), remainingLimit);
						eventRecords.addAll(priorityEvents);
					}
				}
				HashMap<Long, Set<eventstore.Metadata>> map = new HashMap<>();
				// Builds a comma-separated id list, so ids 4, 7 and 9 give event_id IN (4,7,9),
				// with no comma after the last id.
				StringBuilder idSelection = new StringBuilder(
						"event_id IN (");
				int differenceIndex = 0;
				while (differenceIndex < eventRecords.size()) {
					idSelection.append(eventRecords.get(differenceIndex).id);

					if (differenceIndex < eventRecords.size() - 1) {
						idSelection.append(',');
					}
					++differenceIndex;
				}
				idSelection.append(')');
				Cursor iterator = db.query(
						"event_metadata",
						new String[]{
								"event_id",
								"name",
								"value"
						},
						idSelection.toString(),
						null,
						null,
						null,
						null);
				try {
					// Groups metadata rows by event id, creating the set on the first row seen for
					// an id.
					while (iterator.moveToNext()) {
						long id = iterator.getLong(0);
						Set<eventstore.Metadata> entries = map.get(id);
						if (entries == null) {
							entries = new HashSet<>();
							map.put(id, entries);
						}
						eventstore.Metadata metadata;
						metadata = new eventstore.Metadata(
								iterator.getString(1),
								iterator.getString(2));
						entries.add(metadata);
					}
				} finally {
					// Closed in finally so the cursor is released even if reading a row fails.
					iterator.close();
				}
				// Rebuilds each event that has metadata; events with none stay as loaded, and the
				// list is returned once the iterator is exhausted.
				ListIterator<eventstore.PersistedEvent> eventIterator = eventRecords.listIterator();
				do {
					if (!eventIterator.hasNext()) {
						return eventRecords;
					}
					eventstore.PersistedEvent record = eventIterator.next();
					if (!map.containsKey(record.id)) {
						continue;
					}
					transport.EventBuilder eventBuilder = record.event.toBuilder();
					long id = record.id;
					Set<eventstore.Metadata> metadataSet = map.get(id);
					Iterator<eventstore.Metadata> metadataIterator = metadataSet.iterator();
					do {
						if (!metadataIterator.hasNext()) {
							break;
						}
						eventstore.Metadata entry = metadataIterator.next();
						eventBuilder.addMetadata(entry.key, entry.value);
					} while (true);
					transport.Event payload = eventBuilder.build();
					eventstore.PersistedEvent newRecord = new eventstore.PersistedEvent(record.id, record.transportContext, payload);
					// set replaces the element last returned by next, so the list keeps its order
					// and size.
					eventIterator.set(newRecord);
				} while (true);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void accept(final java.lang.Object value) {
		// Each case forwards v and the received value to a chat or event method; an unlisted mode
		// such as 8 lands in the default and calls deleteChatMessage on an EventView.
		switch (mode) {
			case 1:
				((SingleChatView) t).applyUser((YLayout) v, (User) value);
				return;
			case 2:
				((SingleChatView) t).showFileActions((GetFileActionsView) v, (YButton) value);
				return;
			case 3:
				((SingleChatView) t).showFlyOut((FlyOut) v, (YButton) value);
				return;
			case 4:
				((SingleChatView) t).deleteMessage((ChatPath) v, (PopUp.ClickType) value);
				return;
			case 6:
				((EditEventController) t).onFieldChanged((GreenButton) v,
						(Field) value);
				return;
			case 7:
				// Static call that receives the controller as its first argument.
				EventController.removeEventById((EventController) t, (Long) v,
						(de.elbetec.gg.ui.sideMenu.PopUp.PopUp.ClickType) value);
				return;
			case 9:
				((EventView) t).showFileActions((GetFileActionsView) v,
						(de.elbetec.libs.layout.YButton) value);
				return;
			default:
				((EventView) t).deleteChatMessage((ChatPath) v,
						(PopUp.ClickType) value);
		}
	}

	/**
	 * Runs t's configuration first and v's second, on the same target.
	 */
	@Override
	public final void configure(final config.ConfigTarget logger) {
		((config.Configurator) t).configure(logger);
		((config.Configurator) v).configure(logger);
	}

	@Override
	public final boolean isIncluded(final java.lang.Object d0) {
		// v supplies the time zone, and the element being filtered must be a Date array.
		return ((EventView) t).isRepetitionOnDate((TimeZone) v, (Date[]) d0);
	}

}
