// Stands in for RxJava 3's Scheduler (obfuscated o2.e_2): holds the RxJava Scheduler that runs the work
package o2;

import io.reactivex.rxjava3.core.Scheduler;

public class e_2 {
    public final Scheduler a;

    public e_2(Scheduler a) {
        this.a = a;
    }
}
