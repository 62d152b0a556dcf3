// Stands in for RxJava 3's ObservableEmpty (obfuscated n2.n_2)
package n2;

import io.reactivex.rxjava3.core.Observable;

public class n_2 extends f2.b_2 {
    public static final n_2 h = new n_2();

    protected n_2() {
        super(Observable.empty());
    }
}
