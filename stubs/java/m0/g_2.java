// Stand-in for datatransport's SQLiteEventStore.Function under its obfuscated name.
package m0;

public interface g_2 extends eventstore.DatabaseTask {
}
