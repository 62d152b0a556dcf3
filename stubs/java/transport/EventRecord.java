// Stand-in for datatransport's EventInternal: one event to send.
package transport;

import java.util.Map;

/**
 * Identity equality here; EventInternal compares by value.
 */
public class EventRecord {

    public final String transportName;
    public final EncodedBytes payload;
    public final long eventMillis;
    public final long uptimeMillis;
    public final Integer code;
    public final Integer productId;
    public final String pseudonymousId;
    public final byte[] experimentIdsClearBlob;
    public final byte[] experimentIdsEncryptedBlob;
    public final Map<String, String> metadata;

    EventRecord(EventRecordBuilder builder) {
        transportName = builder.transportName;
        payload = builder.payload;
        eventMillis = builder.eventMillis;
        uptimeMillis = builder.uptimeMillis;
        code = builder.code;
        productId = builder.productId;
        pseudonymousId = builder.pseudonymousId;
        experimentIdsClearBlob = builder.experimentIdsClearBlob;
        experimentIdsEncryptedBlob = builder.experimentIdsEncryptedBlob;
        metadata = builder.metadata;
    }
}
