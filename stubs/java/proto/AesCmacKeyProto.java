// Stand-in for Tink's proto.AesCmacKey, handing on to it.
package proto;

import com.google.crypto.tink.proto.AesCmacKey;
import com.google.crypto.tink.proto.AesCmacParams;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public class AesCmacKeyProto {

    private final AesCmacKey key;

    private AesCmacKeyProto(AesCmacKey key) {
        this.key = key;
    }

    public static AesCmacKeyProto parseFrom(ByteString value, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new AesCmacKeyProto(AesCmacKey.parseFrom(value, registry));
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

    public AesCmacParams getParams() {
        return key.getParams();
    }
}
