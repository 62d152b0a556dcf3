// Stand-in for datatransport's EventInternal.Builder (second name).
package transport;

import java.util.Map;

public class EventBuilder {

    private final Map<String, String> metadata;

    EventBuilder(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public EventBuilder addMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * Unchecked here; EventInternal's build() throws on missing fields.
     */
    public Event build() {
        return new Event(metadata);
    }
}
