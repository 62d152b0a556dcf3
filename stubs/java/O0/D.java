// Stands in for an R8-merged class (obfuscated O0.D): RxJava 3's empty Action, and as kind 10 the SoLoader delegate MyApplication hands to b0.a_2
package O0;

import io.reactivex.rxjava3.internal.functions.Functions;

public class D implements i2.a {
    public final int kind;

    public D(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() throws Throwable {
        Functions.EMPTY_ACTION.run();
    }
}
