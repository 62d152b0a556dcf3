// Stand-in for datatransport's EventInternal (second name): an event with its metadata.
package transport;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public final Map<String, String> metadata;

    public Event(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public EventBuilder toBuilder() {
        return new EventBuilder(new HashMap<>(metadata));
    }
}
