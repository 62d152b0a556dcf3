// Stand-in for Tink's TinkFipsUtil.AlgorithmFipsCompatibility.isCompatible(), by the algorithm's code
// (its ordinal + 1): whether an algorithm may be used under the current FIPS setting.
package support;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

public class Helpers {

    public static boolean isAllowedInFipsMode(int algorithm) {
        return TinkFipsUtil.AlgorithmFipsCompatibility.values()[algorithm - 1].isCompatible();
    }

    public static boolean isAllowedWithBoringCrypto(int algorithm) {
        return isAllowedInFipsMode(algorithm);
    }
}
