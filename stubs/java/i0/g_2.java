// Stand-in for datatransport's TimeWindow under its obfuscated name.
package i0;

import metrics.MetricsWindow;

public class g_2 extends MetricsWindow {

    public g_2(long startMs, long endMs) {
        super(startMs, endMs);
    }
}
