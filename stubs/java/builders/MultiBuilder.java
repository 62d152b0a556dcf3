// Stand-in for builders R8 merged under one name, told apart by kind: Tink's AesCmacParameters.Builder
// (first key size, second tag size, third variant), AesCmacKey.Builder and HmacKey.Builder (first
// parameters, second key bytes, third id requirement), handing on to Tink; and datatransport's
// TransportContext.Builder (first extras, second backend name, third priority).
package builders;

import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.mac.HmacKey;

import java.security.GeneralSecurityException;

import mac.CmacKeyData;
import mac.CmacSettings;
import mac.HmacKeyData;
import mac.HmacSettings;
import priorities.PriorityLevel;
import secrets.SecretKeyBytes;
import transport.TransportContext;

public class MultiBuilder {

    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    public MultiBuilder(int kind) {
        this.kind = kind;
    }

    public MultiBuilder setKeySize(int size) {
        first = size;
        return this;
    }

    public MultiBuilder setTagSize(int size) {
        second = size;
        return this;
    }

    public MultiBuilder setBackendName(String name) {
        second = name;
        return this;
    }

    public CmacSettings buildCmacParameters() throws GeneralSecurityException {
        return new CmacSettings(AesCmacParameters.builder()
                .setKeySizeBytes((Integer) first)
                .setTagSizeBytes((Integer) second)
                .setVariant((AesCmacParameters.Variant) third)
                .build());
    }

    public CmacKeyData buildCmacKey() throws GeneralSecurityException {
        return new CmacKeyData(AesCmacKey.builder()
                .setParameters(((CmacSettings) first).parameters)
                .setAesKeyBytes(((SecretKeyBytes) second).secret)
                .setIdRequirement((Integer) third)
                .build());
    }

    public HmacKeyData buildHmacKey() throws GeneralSecurityException {
        return new HmacKeyData(HmacKey.builder()
                .setParameters(((HmacSettings) first).parameters)
                .setKeyBytes(((SecretKeyBytes) second).secret)
                .setIdRequirement((Integer) third)
                .build());
    }

    /**
     * No check; TransportContext.Builder.build throws IllegalStateException without backend name
     * or priority.
     */
    public TransportContext buildContext() {
        return new TransportContext((String) second, (byte[]) first, (PriorityLevel) third);
    }
}
