// Stand-in for Tink's mac.HmacParameters, holding them.
package mac;

import com.google.crypto.tink.mac.HmacParameters;

public class HmacSettings {

    public final HmacParameters parameters;

    public HmacSettings(HmacParameters parameters) {
        this.parameters = parameters;
    }
}
