// Stand-in for datatransport's SQLiteEventStore (third name).
package eventstore;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import metrics.DropReason;
import transport.TransportContext;

public abstract class EventStore {

    public final EventStoreConfig config;

    protected EventStore(EventStoreConfig config) {
        this.config = config;
    }

    public abstract SQLiteDatabase getDatabase();

    public abstract void recordDroppedEvent(long count, DropReason reason, String logSource);

    public abstract ArrayList<PersistedEvent> loadEvents(SQLiteDatabase database, TransportContext context, int limit);

    // "(1,2,3)" for the ids 1, 2 and 3
    public static String toInClause(Iterable<Long> ids) {
        StringBuilder clause = new StringBuilder("(");
        for (Long id : ids) {
            if (clause.length() > 1) {
                clause.append(',');
            }
            clause.append(id);
        }
        return clause.append(')').toString();
    }
}
