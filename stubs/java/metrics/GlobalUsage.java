// Stand-in for datatransport's GlobalMetrics.
package metrics;

public class GlobalUsage {

    public final StorageUsage storageMetrics;

    public GlobalUsage(StorageUsage storageMetrics) {
        this.storageMetrics = storageMetrics;
    }
}
