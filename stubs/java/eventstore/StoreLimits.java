// Stand-in for datatransport's EventStoreConfig: the most bytes the store may use and the most payload
// bytes kept in one events row.
package eventstore;

public class StoreLimits {

    public static final StoreLimits DEFAULT = new StoreLimits(10L * 1024 * 1024, 80 * 1024);

    public final long maxStorageBytes;
    public final int maxBlobBytes;

    public StoreLimits(long maxStorageBytes, int maxBlobBytes) {
        this.maxStorageBytes = maxStorageBytes;
        this.maxBlobBytes = maxBlobBytes;
    }
}
