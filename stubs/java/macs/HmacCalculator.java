// Stand-in for spongycastle's HMac (over the SHA-256 digests.Digest) under the invented name
// macs.HmacCalculator.
package macs;

import digests.Digest;

import org.spongycastle.crypto.macs.HMac;

public class HmacCalculator extends HMac {

    public HmacCalculator(Digest digest) {
        super(digest);
    }
}
