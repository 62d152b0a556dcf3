// Stands in for RxJava 3's ObservableThrottleFirstTimed (obfuscated n2.J_2), its window of one time unit folded in by the build
package n2;

import java.util.concurrent.TimeUnit;

public class J_2 extends f2.b_2 {
    public J_2(f2.c source, TimeUnit unit, o2.e_2 scheduler) {
        super(rx(source).throttleFirst(1L, unit, scheduler.a));
    }
}
