// Stand-in for datatransport's ClientHealthMetricsStore interface.
package persistence;

public interface MetricsStore {
}
