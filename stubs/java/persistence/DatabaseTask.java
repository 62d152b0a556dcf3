// Stand-in for datatransport's SQLiteEventStore.Function (second name).
package persistence;

public interface DatabaseTask extends eventstore.DatabaseTask {
}
