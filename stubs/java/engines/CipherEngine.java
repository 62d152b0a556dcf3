// Stand-in for spongycastle's AESEngine under the invented name engines.CipherEngine.
package engines;

import org.spongycastle.crypto.engines.AESEngine;

public class CipherEngine extends AESEngine {
}
