// Stand-in for datatransport's PersistedEvent (second name).
package eventstore;

import transport.Event;
import transport.TransportContext;

public class PersistedEvent {

    public final long id;
    public final TransportContext transportContext;
    public final Event event;

    public PersistedEvent(long id, TransportContext transportContext, Event event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
