// Stand-in for two classes merged under one name: spongycastle's KeyParameter (the key bytes) and
// Firebase's GlobalLibraryVersionRegistrar (the set of registered library versions).
package app.version;

import java.util.HashSet;
import java.util.Set;

import org.spongycastle.crypto.params.KeyParameter;

public class CoroutineOperator extends KeyParameter {

    public final Set<Object> libraryVersions = new HashSet<>();

    public CoroutineOperator(byte[] key, int len) {
        super(key, 0, len);
    }
}
