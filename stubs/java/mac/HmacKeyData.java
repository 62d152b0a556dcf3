// Stand-in for Tink's mac.HmacKey, holding it.
package mac;

import com.google.crypto.tink.mac.HmacKey;

import keys.KeyMaterial;

public class HmacKeyData implements KeyMaterial {

    public final HmacKey key;

    public HmacKeyData(HmacKey key) {
        this.key = key;
    }
}
