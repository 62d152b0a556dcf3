// Stand-in for spongycastle's GCMBlockCipher under the invented name modes.StreamCipher.
package modes;

import engines.CipherEngine;

import org.spongycastle.crypto.modes.GCMBlockCipher;

public class StreamCipher extends GCMBlockCipher {

    public StreamCipher(CipherEngine engine) {
        super(engine);
    }
}
