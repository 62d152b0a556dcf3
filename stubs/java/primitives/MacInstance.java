// Plain stand-in for the MAC primitive Tink's primitive constructors make for an AES-CMAC or HMAC key; it holds the key it was made for.
package primitives;

import keys.KeyMaterial;

public class MacInstance {

    public final KeyMaterial key;

    public MacInstance(KeyMaterial key) {
        this.key = key;
    }
}
