// Stand-in for datatransport's EventInternal.Builder.
package transport;

import java.util.Map;

public class EventRecordBuilder {

    public String transportName;
    public EncodedBytes payload;
    public long eventMillis;
    public long uptimeMillis;
    public Integer code;
    public Integer productId;
    public String pseudonymousId;
    public byte[] experimentIdsClearBlob;
    public byte[] experimentIdsEncryptedBlob;
    public Map<String, String> metadata;

    /**
     * This stub's build() checks no fields, unlike datatransport's builder, which throws on
     * missing required ones.
     */
    public EventRecord build() {
        return new EventRecord(this);
    }
}
