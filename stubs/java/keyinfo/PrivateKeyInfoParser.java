// Stand-in for spongycastle's PrivateKeyInfo.getInstance (PKCS#8) under the invented name
// keyinfo.PrivateKeyInfoParser.
package keyinfo;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;

public class PrivateKeyInfoParser {

    public static PrivateKeyInfo parse(byte[] encoded) {
        return PrivateKeyInfo.getInstance(encoded);
    }
}
