// Stand-in for datatransport's LogSourceMetrics: the dropped counts of one log source.
package metrics;

import java.util.List;

public class SourceMetrics {

    public final String logSource;
    public final List droppedCounts;

    public SourceMetrics(String logSource, List droppedCounts) {
        this.logSource = logSource;
        this.droppedCounts = droppedCounts;
    }
}
