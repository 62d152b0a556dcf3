/*
 * A User whose base64 publicKey field, inherited from User, is parsed into a PublicKey on first
 * use and then used to encrypt bytes for that partner.
 */
package de.elbetec.gg.model;

import de.elbetec.libs.encryption.SymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;

import java.security.PublicKey;

public class Partner extends User{

    /**
     * Volatile with double-checked locking in getPublicKey, so the key is parsed at most once
     * across threads unless the import yields null.
     */
    private volatile PublicKey _parsedPublicKey = null;

    /**
     * Returns null when the partner has no public key.
     */
    public byte[] encrypt(byte[] input) {
        PublicKey k = getPublicKey();

        if (k != null) {
            WebCompatibleAsymmetricEncryption enc = new WebCompatibleAsymmetricEncryption();
            return enc.encrypt(input, k);
        }

        return null;
    }

    public PublicKey getPublicKey() {
        if (publicKey == null) return null;

        if (_parsedPublicKey == null) {
            synchronized (this) {
                if (_parsedPublicKey == null) {
                    WebCompatibleAsymmetricEncryption enc = new WebCompatibleAsymmetricEncryption();
                    _parsedPublicKey = enc.importPublic(SymmetricEncryption.base642byte(publicKey));
                }
            }
        }

        return _parsedPublicKey;
    }
}
