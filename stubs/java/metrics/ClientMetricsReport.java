// Stand-in for datatransport's ClientMetrics as the type its store reads back; defaultCode is the code
// of a report with nothing in it.
package metrics;

public class ClientMetricsReport {

    public static int defaultCode = 0;
}
