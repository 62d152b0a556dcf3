// Stand-in for datatransport's recordNextCallTime step: stores when the destination may next be
// called, updating its transport_contexts row or inserting one.
package storetasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import eventstore.DatabaseTask;
import priority.PriorityCodes;
import transport.DestinationContext;

public class RequestTimeUpdate implements DatabaseTask {

    public final long nextRequestMs;
    public final DestinationContext context;

    public RequestTimeUpdate(long nextRequestMs, DestinationContext context) {
        this.nextRequestMs = nextRequestMs;
        this.context = context;
    }

    @Override
    public Object apply(Object database) {
        ContentValues values = new ContentValues();
        values.put("next_request_ms", nextRequestMs);
        String priority = String.valueOf(PriorityCodes.toValue(context.priority));
        if (((SQLiteDatabase) database).update("transport_contexts", values, "backend_name = ? and priority = ?",
                new String[] {context.backendName, priority}) < 1) {
            values.put("backend_name", context.backendName);
            values.put("priority", priority);
            ((SQLiteDatabase) database).insert("transport_contexts", null, values);
        }
        return null;
    }
}
