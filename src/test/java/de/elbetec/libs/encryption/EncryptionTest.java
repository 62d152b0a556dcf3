/*
 * Checks the encryption helpers end to end. A password-derived PBKDF2 key is compared with the
 * JDK's PBKDF2WithHmacSHA256 and then used to encrypt and decrypt a text. A generated key pair is
 * exported, imported back, and used to carry a random symmetric key.
 */
package de.elbetec.libs.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.elbetec.libs.encryption.asymmetric.instance.AbstractAsymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void textUnderAPasswordKeyDecryptsOnlyWithThatPasswordAndUnchanged() throws Exception {
        byte[] salt = SymmetricEncryption.generateRandomBytes(32);
        // The arguments are password, salt, key length in bytes (32) and iterations; PBEKeySpec
        // below takes the length in bits, so 32 × 8 = 256.
        byte[] key = SymmetricEncryption.pbkdf2SHA256("geheim", salt, 32, 100000);
        // standard PBKDF2-HMAC-SHA256, so the other clients of the account derive the same key
        PBEKeySpec spec = new PBEKeySpec("geheim".toCharArray(), salt, 100000, 256);
        assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), key);

        byte[] compound = SymmetricEncryption.encrypt("Hallo Welt", key).getCompound();
        assertEquals("Hallo Welt", SymmetricEncryption.decryptCombined(compound, key).getMessageAsUtf8String());
        // A password that differs by one character derives another key, and decryptCombined must
        // then give null rather than the text.
        assertNull(SymmetricEncryption.decryptCombined(compound,
                SymmetricEncryption.pbkdf2SHA256("geheim!", salt, 32, 100000)));
        // Flipping the lowest bit of one byte of the compound must also make decryption give null,
        // so changed data is refused instead of decrypted.
        compound[12] ^= 1;
        assertNull(SymmetricEncryption.decryptCombined(compound, key));
    }

    @Test
    public void exportedKeyPairReadsBackAndDecryptsWhatItsPublicKeyEncrypted() {
        AbstractAsymmetricEncryption enc = new WebCompatibleAsymmetricEncryption();
        KeyPair pair = enc.generateKeyPair();
        PrivateKey privateKey = enc.importPrivate(enc.exportKeyBytes(pair.getPrivate()));
        PublicKey publicKey = enc.importPublic(enc.exportKeyBytes(pair.getPublic()));

        byte[] sharedKey = SymmetricEncryption.generateKey();
        assertArrayEquals(sharedKey, enc.decrypt(enc.encrypt(sharedKey, publicKey), privateKey));
    }
}
