// Stand-in for datatransport's TransportContext (second name): where events go.
package transport;

import builders.MultiBuilder;

import priorities.PriorityLevel;

public class TransportContext {

    public final String backendName;
    public final byte[] extras;
    public final PriorityLevel priority;

    /**
     * This stub accepts a null backend name or priority unchecked, unlike datatransport, which
     * rejects them.
     */
    public TransportContext(String backendName, byte[] extras, PriorityLevel priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static MultiBuilder builder() {
        return new MultiBuilder(0);
    }

    public TransportContext withPriority(PriorityLevel priority) {
        return new TransportContext(backendName, extras, priority);
    }
}
