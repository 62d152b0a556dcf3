// Stands in for RxJava 3's ObservableWithLatestFrom (obfuscated n2.L_2)
package n2;

public class L_2 extends f2.b_2 {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public L_2(f2.c source, f2.c other, i2.b_2 combiner) {
        super(rx(source).withLatestFrom(rx(other), combiner));
    }
}
