// Plain stand-in for Kotlin's coroutine ContinuationImpl under its obfuscated name: built on the
// continuation it completes, and itself a continuation; m(result) = invokeSuspend.
package B2;

import z2.d_2;

public abstract class c implements d_2 {

    public final d_2 completion;

    public c(d_2 completion) {
        this.completion = completion;
    }

    public abstract Object m(Object result);
}
