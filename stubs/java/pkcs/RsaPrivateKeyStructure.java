// Stand-in for spongycastle's asn1 RSAPrivateKey (PKCS#1) under the invented name
// pkcs.RsaPrivateKeyStructure.
package pkcs;

import org.spongycastle.asn1.pkcs.RSAPrivateKey;

public class RsaPrivateKeyStructure extends RSAPrivateKey {

    public RsaPrivateKeyStructure(RSAPrivateKey key) {
        super(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(),
                key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient());
    }
}
