// Stand-in for Tink's proto.HmacKey, handing on to it.
package proto;

import com.google.crypto.tink.proto.HmacKey;
import com.google.crypto.tink.proto.HmacParams;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public class HmacKeyProto {

    private final HmacKey key;

    private HmacKeyProto(HmacKey key) {
        this.key = key;
    }

    public static HmacKeyProto parseFrom(ByteString value, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new HmacKeyProto(HmacKey.parseFrom(value, registry));
    }

    public int getVersion() {
        return key.getVersion();
    }

    /**
     * Wraps the bytes in a new KeyValue on each call, where Tink returns the ByteString itself.
     */
    public KeyValue getKeyValue() {
        return new KeyValue(key.getKeyValue());
    }

    public HmacParams getParams() {
        return key.getParams();
    }
}
