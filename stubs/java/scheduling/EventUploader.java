// Stand-in for datatransport's Uploader: its event store, metrics store and clock.
package scheduling;

import time.Clock;

public class EventUploader {

    public Object eventStore;
    public Object metricsStore;
    public Clock clock;
}
