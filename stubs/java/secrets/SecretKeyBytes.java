// Stand-in for Tink's util.SecretBytes: key bytes made secret, handing on to it.
package secrets;

import bytes.ByteSequence;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.util.SecretBytes;

public class SecretKeyBytes {

    public final SecretBytes secret;

    public SecretKeyBytes(ByteSequence bytes) {
        this.secret = SecretBytes.copyFrom(bytes.bytes.toByteArray(), InsecureSecretKeyAccess.get());
    }
}
