// Stands in for RxJava 3's ObservableJust (obfuscated n2.x_2)
package n2;

import io.reactivex.rxjava3.core.Observable;

public class x_2 extends f2.b_2 {
    public x_2(Object value) {
        super(Observable.just(value));
    }
}
