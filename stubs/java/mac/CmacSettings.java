// Stand-in for Tink's mac.AesCmacParameters, holding them.
package mac;

import com.google.crypto.tink.mac.AesCmacParameters;

public class CmacSettings {

    public final AesCmacParameters parameters;

    public CmacSettings(AesCmacParameters parameters) {
        this.parameters = parameters;
    }
}
