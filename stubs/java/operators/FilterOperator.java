// Stands in for RxJava 3's ObservableFilter under an invented name
package operators;

public class FilterOperator<T> extends n2.p_2<T> {
    public FilterOperator(f2.c source, i2.e_2<? super T> predicate, int kind) {
        super(source, predicate, kind);
    }
}
