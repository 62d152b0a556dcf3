// Stands in for RxJava 3's ObservableObserveOn (obfuscated n2.z_2)
package n2;

public class z_2 extends f2.b_2 {
    public z_2(f2.c source, o2.e_2 scheduler) {
        super(rx(source).observeOn(scheduler.a));
    }
}
