// Stands in for RxJava 3's ObservableTake with a count of 1 under an invented name
package operators;

public class ReplayOperator extends n2.H_2<Object> {
    public ReplayOperator(f2.c source) {
        super(source);
    }
}
