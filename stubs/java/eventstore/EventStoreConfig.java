// Stand-in for datatransport's EventStoreConfig (second name): how many events one batch loads and how
// old, in milliseconds, an event may get.
package eventstore;

public class EventStoreConfig {

    public final int loadBatchSize;
    public final long maxEventAge;

    public EventStoreConfig(int loadBatchSize, long maxEventAge) {
        this.loadBatchSize = loadBatchSize;
        this.maxEventAge = maxEventAge;
    }
}
