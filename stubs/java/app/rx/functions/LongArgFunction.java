// Stand-in for datatransport's getTimeWindow cursor step (R8-merged, kind 6): the metrics window from
// the last upload time in the cursor to now.
package app.rx.functions;

import android.database.Cursor;

import eventstore.DatabaseTask;
import metrics.MetricsWindow;

public final class LongArgFunction implements DatabaseTask {

    public final int kind;
    public final long now;

    public LongArgFunction(int kind, long now) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public Object apply(Object cursor) {
        ((Cursor) cursor).moveToNext();
        return new MetricsWindow(((Cursor) cursor).getLong(0), now);
    }
}
