// Stand-in for Tink's mac.AesCmacKey, holding it.
package mac;

import com.google.crypto.tink.mac.AesCmacKey;

import keys.KeyMaterial;

public class CmacKeyData implements KeyMaterial {

    public final AesCmacKey key;

    public CmacKeyData(AesCmacKey key) {
        this.key = key;
    }
}
