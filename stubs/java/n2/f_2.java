// Stands in for RxJava 3's ObservableCount (obfuscated n2.f_2): emits the number of items as a Long
package n2;

public class f_2 extends f2.b_2 {
    public f_2(f2.c source) {
        super(rx(source).count().toObservable());
    }
}
