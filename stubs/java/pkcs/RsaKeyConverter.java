// Stand-in for spongycastle's RSAPrivateKey.getInstance under the invented name pkcs.RsaKeyConverter.
package pkcs;

import org.spongycastle.asn1.pkcs.RSAPrivateKey;

public class RsaKeyConverter {

    public static RsaPrivateKeyStructure convert(Object obj) {
        return new RsaPrivateKeyStructure(RSAPrivateKey.getInstance(obj));
    }
}
