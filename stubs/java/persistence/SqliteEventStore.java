// Stand-in for datatransport's SQLiteEventStore (second name): the events database, its settings and
// clock.
package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eventstore.EventStoreConfig;
import metrics.DropReason;
import time.Clock;

public abstract class SqliteEventStore implements EventStore, MetricsStore {

    public final EventStoreConfig config;
    public final Clock clock;

    protected SqliteEventStore(EventStoreConfig config, Clock clock) {
        this.config = config;
        this.clock = clock;
    }

    /**
     * Abstract in this stub; SQLiteEventStore opens its own database and records dropped events
     * itself.
     */
    public abstract SQLiteDatabase getDatabase();

    public abstract void recordDroppedEvents(int count, DropReason reason, String logSource);

    public static Object tryWithCursor(Cursor cursor, DatabaseTask function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}
