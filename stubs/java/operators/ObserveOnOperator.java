// Stands in for RxJava 3's ObservableObserveOn under an invented name
package operators;

public class ObserveOnOperator extends n2.z_2 {
    public ObserveOnOperator(f2.c source, o2.e_2 scheduler) {
        super(source, scheduler);
    }
}
