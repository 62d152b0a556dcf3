// Stand-in for datatransport's ClientMetrics: the metrics of one time window.
package metrics;

import java.util.List;

public class ClientUsage extends ClientMetricsReport {

    public final MetricsWindow window;
    public final List logSourceMetrics;
    public final GlobalUsage globalMetrics;
    public final String appNamespace;

    public ClientUsage(MetricsWindow window, List logSourceMetrics, GlobalUsage globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }
}
