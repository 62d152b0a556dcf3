// Stands in for a concrete RxJava 3 Scheduler (obfuscated o2.j_2)
package o2;

import io.reactivex.rxjava3.core.Scheduler;

public class j_2 extends e_2 {
    public j_2(Scheduler a) {
        super(a);
    }
}
