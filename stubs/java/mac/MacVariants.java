// Stand-in for the default variants of Tink's AES-CMAC and HMAC parameters (no output prefix).
package mac;

import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.mac.HmacParameters;

public class MacVariants {

    public static final AesCmacParameters.Variant CMAC_DEFAULT = AesCmacParameters.Variant.NO_PREFIX;
    public static final HmacParameters.Variant HMAC_DEFAULT = HmacParameters.Variant.NO_PREFIX;
}
