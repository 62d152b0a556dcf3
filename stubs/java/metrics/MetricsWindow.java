// Stand-in for datatransport's TimeWindow: the span the metrics cover, in milliseconds.
package metrics;

public class MetricsWindow {

    public final long startMs;
    public final long endMs;

    public MetricsWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
