// Stand-in for datatransport's SQLiteEventStore.Function: a step run on a database or cursor.
package eventstore;

public interface DatabaseTask {

    Object apply(Object input);
}
