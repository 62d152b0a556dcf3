// Stands in for RxJava 3's ObservableMap under an invented name (the int is the merged class's kind, 1: map)
package operators;

public class MapOperator<T> extends n2.k_2<T> {
    public MapOperator(f2.c source, i2.d_2<? super T, ?> fn, int kind) {
        super(source, fn, kind);
    }
}
