// Stand-in for a datatransport cursor function R8 merged with others: kind 0 tells whether the cursor
// has rows.
package eventstore;

import android.database.Cursor;

public class EventStoreFunction implements DatabaseTask {

    public final int kind;

    public EventStoreFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object cursor) {
        return ((Cursor) cursor).getCount() > 0;
    }
}
