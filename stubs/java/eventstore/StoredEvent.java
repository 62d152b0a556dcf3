// Stand-in for datatransport's PersistedEvent: a stored event with its row id and destination.
package eventstore;

import transport.DestinationContext;
import transport.EventRecord;

public class StoredEvent {

    public final long id;
    public final DestinationContext transportContext;
    public final EventRecord event;

    public StoredEvent(long id, DestinationContext transportContext, EventRecord event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
