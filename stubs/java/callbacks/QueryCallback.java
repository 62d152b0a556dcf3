// Plain stand-in for datatransport's loadClientMetrics cursor step (R8-merged, kind 15) over the
// store, the dropped counts by source and the metrics builder.
package callbacks;

import java.util.Map;

import com.google.firebase.messaging.t_2;

import persistence.DatabaseTask;
import persistence.SqliteEventStore;

public class QueryCallback implements DatabaseTask {

    public final SqliteEventStore store;
    public final Map droppedBySource;
    public final t_2 metricsBuilder;
    public final int kind;

    public QueryCallback(SqliteEventStore store, Map droppedBySource, t_2 metricsBuilder, int kind) {
        this.store = store;
        this.droppedBySource = droppedBySource;
        this.metricsBuilder = metricsBuilder;
        this.kind = kind;
    }

    @Override
    public Object apply(Object cursor) {
        // Null here; datatransport builds client metrics from the rows.
        return null;
    }
}
