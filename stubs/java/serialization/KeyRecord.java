// Stand-in for Tink's internal.ProtoKeySerialization: a key serialized as a Tink key proto.
package serialization;

import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;

public class KeyRecord implements KeySerialization {

    public final String typeUrl;
    public final ByteString value;
    public final OutputPrefixType prefixType;
    public final Integer idRequirement;

    /**
     * Unchecked here; Tink's create() rejects ID requirements that mismatch the prefix type.
     */
    public KeyRecord(String typeUrl, ByteString value, OutputPrefixType prefixType, Integer idRequirement) {
        this.typeUrl = typeUrl;
        this.value = value;
        this.prefixType = prefixType;
        this.idRequirement = idRequirement;
    }
}
