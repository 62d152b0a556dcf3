// Stand-in for spongycastle's SHA256Digest under the invented name digests.Digest.
package digests;

import org.spongycastle.crypto.digests.SHA256Digest;

public class Digest extends SHA256Digest {
}
