// Stand-in for Kotlin's Intrinsics under its obfuscated name: h = checkNotNull.
package x0;

import kotlin.jvm.internal.Intrinsics;

public class A_2 {

    public static void h(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
