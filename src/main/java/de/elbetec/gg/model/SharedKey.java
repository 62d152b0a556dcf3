/*
 * Stores key material exchanged with a partner. getSymmetricKey turns myKey from base64 into bytes
 * and decrypts them with the caller's private key to obtain raw symmetric key bytes. partnerKey is
 * only stored and returned here.
 */
package de.elbetec.gg.model;

import android.util.Log;

import de.elbetec.libs.encryption.SymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.AbstractAsymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;

import java.security.PrivateKey;
import java.util.Date;

public class SharedKey {

    public Long id;
    /**
     * -1 until a partner is assigned; date defaults to the time of construction.
     */
    public long partnerId = -1;
    public String partnerKey;
    public String myKey;
    public Date date = new Date();
    public Long serverId;


    public Date getDate() {
        return date;
    }

    public Long getId() {
        return id;
    }

    public String getMyKey() {
        return myKey;
    }

    public long getPartnerId() {
        return partnerId;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public Long getServerId() {
        return serverId;
    }

    public byte[] getSymmetricKey(PrivateKey key) {
        AbstractAsymmetricEncryption enc = new WebCompatibleAsymmetricEncryption();

        byte[] mk = SymmetricEncryption.base642byte(myKey);

        Log.d("enc:", "got sk bytes to decrypt: " + mk.length);

        // The private key must match the public key myKey was encrypted with; otherwise the
        // decryptor's result decides the outcome below.
        final byte[] decrypted = enc.decrypt(mk, key);

        if (decrypted != null) {
            return decrypted;
        }

        // A failed decryption yields an empty array rather than null, so callers must check the
        // length.
        return new byte[0];
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMyKey(String myKey) {
        this.myKey = myKey;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
}
