/*
 * Groups UI click handlers and event-store database jobs in one object whose kind, fixed at
 * construction, selects the branch and the type target is cast to. execute runs SQLite work inside
 * a transaction: clearing drop counters, loading a metrics report, purging events older than the
 * configured age, or scheduling uploads for each transport context that still has events. The
 * purge branch creates a second adapter with kind 12, whose apply walks the count cursor and
 * records the old events as dropped before they are deleted. accept forwards clicks to form field
 * views or the navigator, configure hands layouts to a TitleBar, and create returns target
 * unchanged.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import builders.MultiBuilder;

import callbacks.QueryCallback;

import com.google.firebase.messaging.t_2;

import components.SubjectSource;

import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.TitleBar;
import de.elbetec.libs.common.networking.ReachabilityService;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.YLayout;

import factories.InstanceFactory;

import functions.RxConsumer;

import java.util.ArrayList;
import java.util.HashMap;

import metrics.ClientMetricsReport;
import metrics.DropReason;

import persistence.DatabaseTask;
import persistence.EventStore;
import persistence.MetricsStore;
import persistence.SqliteEventStore;

import priority.PriorityCodes;

import scheduling.EventUploader;
import scheduling.PendingWorkScheduler;

import sync.GuardedSection;

import transport.TransportContext;

/**
 * Shared callback implementation; the behaviour is selected by {@code kind}.
 */
public final class TaskAdapter implements RxConsumer, YLayout.YLayoutConfigurator, GuardedSection, DatabaseTask, InstanceFactory {
    public final int kind;
    /**
     * Cast to a different type in each branch, so its runtime class must match what the branch for
     * this kind expects; otherwise a ClassCastException is thrown.
     */
    public final Object target;

    public TaskAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object execute() {
        Object target = this.target;
        switch (kind) {
            case 8:
                {
                    SqliteEventStore store = (SqliteEventStore) ((EventUploader) target).eventStore;
                    SQLiteDatabase database = store.getDatabase();
                    // endTransaction in the finally rolls back unless setTransactionSuccessful was
                    // reached, so the delete and the timestamp update take effect together or not
                    // at all.
                    database.beginTransaction();
                    try {
                        database.compileStatement("DELETE FROM log_event_dropped").execute();
                        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                                .execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return null;
                }
            case 9:
                {
                    SqliteEventStore store = (SqliteEventStore) (MetricsStore) target;
                    int reportCode = ClientMetricsReport.defaultCode;
                    t_2 accumulator = new t_2(13);
                    HashMap map = new HashMap<>();
                    SQLiteDatabase database = store.getDatabase();
                    database.beginTransaction();
                    ClientMetricsReport report;
                    try {
                        // The cursor rows are handed to a QueryCallback built with the store, an
                        // empty map and the accumulator, and its result is the report returned
                        // below.
                        report = (ClientMetricsReport) SqliteEventStore.tryWithCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                new String[0]), new QueryCallback(store, map, accumulator, 15));
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return report;
                }
            case 10:
                {
                    SqliteEventStore store = (SqliteEventStore) (EventStore) target;
                    // Example: with the clock at 1,000,000 ms and maxEventAge 600,000, the cutoff
                    // is 400,000, so every event stamped before 400,000 ms is counted and then
                    // deleted.
                    long cutoff = store.clock.getTime() - store.config.maxEventAge;
                    SQLiteDatabase database = store.getDatabase();
                    database.beginTransaction();
                    int deleted;
                    try {
                        String[] args = {String.valueOf(cutoff)};
                        // Counting must run before the delete in the same transaction, because the
                        // rows it groups by transport are gone afterwards; the kind-12 adapter's
                        // apply records each count as MESSAGE_TOO_OLD.
                        SqliteEventStore.tryWithCursor(database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args), new TaskAdapter(12, store));
                        deleted = database.delete("events", "timestamp_ms < ?", args);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    // Returns the number of rows removed by the delete, which is 0 when no event
                    // is older than the cutoff.
                    return deleted;
                }
            default:
                {
                    PendingWorkScheduler scheduler = (PendingWorkScheduler) target;
                    SQLiteDatabase database = ((SqliteEventStore) scheduler.eventStore).getDatabase();
                    database.beginTransaction();
                    ArrayList list;
                    try {
                        // The join with events and DISTINCT keep only contexts that have at least
                        // one event, each listed once.
                        Cursor cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                                new String[0]);
                        try {
                            list = new ArrayList<>();
                            while (cursor.moveToNext()) {
                                MultiBuilder builder = TransportContext.builder();
                                builder.setBackendName(cursor.getString(1));
                                builder.third = PriorityCodes.fromCode(cursor.getInt(2));
                                String extras = cursor.getString(3);
                                // Extras are stored Base64-encoded and decoded with flag 0; a null
                                // column leaves the extras null.
                                builder.first = extras == null ? null : Base64.decode(extras, 0);
                                list.add(builder.buildContext());
                            }
                        } finally {
                            cursor.close();
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    // Scheduling starts only after the transaction has ended, so no scheduler call
                    // runs while the database transaction is open.
                    for (TransportContext context : (ArrayList<TransportContext>) list) {
                        scheduler.workScheduler.schedule(context, 1, false);
                    }
                    return null;
                }
        }
    }

    @Override
    public Object apply(Object o) {
        // Expects a cursor whose column 0 is the count and column 1 the transport name, as
        // produced by the GROUP BY query of kind 10.
        Cursor cursor = (Cursor) o;
        SqliteEventStore store = (SqliteEventStore) this.target;
        while (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            String transportName = cursor.getString(1);
            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName);
        }
        return null;
    }

    @Override
    public void accept(Object o) {
        switch (kind) {
            case 0:
                CheckBoxAgreeView.onAgreeToggleClick((CheckBoxAgreeView) target, (Button) o);
                return;
            case 1:
                ((CheckboxFieldView) target).toggleValue((Button) o);
                return;
            case 2:
                ((RadioboxCheckFieldView) target).onIconClick((Button) o);
                return;
            case 3:
                ((RadioboxFieldView) target).onIconClick((Button) o);
                return;
            case 4:
                StringView.handleClick((StringView) target, (Button) o);
                return;
            case 5:
                ((Navigator) target).handleHamburgerClick((Button) o);
                return;
            // Every kind not listed, not only 6, treats the input as a Long tick for a
            // ReachabilityService target.
            default:
                ((ReachabilityService) target).handleSchedulerTick((Long) o);
                return;
        }
    }

    @Override
    public void configure(YLayout layout) {
        ((TitleBar) target).addLayoutChild(layout);
    }

    @Override
    public Object create(SubjectSource source) {
        // Returns the stored target for any source, so every call yields the same instance.
        return target;
    }
}
