// Stand-in for Kotlin's CoroutineSingletons under its obfuscated name: COROUTINE_SUSPENDED is
// kotlin-stdlib's marker.
package A2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class a_2 {

    public static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}
