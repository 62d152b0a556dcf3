// Stand-in for datatransport's TransportContext: where events go.
package transport;

import encoding.DeliveryPriority;

/**
 * Identity equality here; TransportContext compares by value.
 */
public class DestinationContext {

    public final String backendName;
    public final byte[] extras;
    public final DeliveryPriority priority;

    public DestinationContext(String backendName, byte[] extras, DeliveryPriority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }
}
