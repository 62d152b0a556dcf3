// Stands in for RxJava 3's ObservableTake with a count of 1 (obfuscated n2.H_2)
package n2;

public class H_2<T> extends f2.b_2 {
    public H_2(f2.c source) {
        super(rx(source).take(1));
    }
}
