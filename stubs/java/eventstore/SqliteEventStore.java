// Stand-in for datatransport's SQLiteEventStore: the events database, its limits and clock.
package eventstore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.function.Supplier;

import encoding.PayloadEncoding;
import metrics.DropReason;
import priority.PriorityCodes;
import time.Clock;
import transport.DestinationContext;

public abstract class SqliteEventStore {

    public static final PayloadEncoding DEFAULT_ENCODING = new PayloadEncoding("proto");

    public final StoreLimits limits;
    public final Clock clock;
    public final Supplier<Object> namespaceProvider;

    protected SqliteEventStore(StoreLimits limits, Clock clock, Supplier<Object> namespaceProvider) {
        this.limits = limits;
        this.clock = clock;
        this.namespaceProvider = namespaceProvider;
    }

    public abstract SQLiteDatabase getDatabase();

    public abstract void recordDropped(long count, DropReason reason, String logSource);

    // runs the task on the database in one transaction
    public Object inTransaction(DatabaseTask task) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            Object result = task.apply(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    // the row id of the destination in transport_contexts, null if it has none
    public static Long findContextId(SQLiteDatabase database, DestinationContext context) {
        // Rows match on backend name and priority alone in this stub; datatransport's
        // SQLiteEventStore also matches the extras column, requiring null when the context has no
        // extras.
        return (Long) withCursor(database.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?",
                new String[] {context.backendName, String.valueOf(PriorityCodes.toValue(context.priority))}),
                cursor -> ((Cursor) cursor).moveToNext() ? ((Cursor) cursor).getLong(0) : null);
    }

    public static Object withCursor(Cursor cursor, DatabaseTask function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}
