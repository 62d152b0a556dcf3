// Stands in for RxJava 3's ObservableDefer (obfuscated n2.g_2); the code passes 0 as the merged class's kind
package n2;

import io.reactivex.rxjava3.core.Observable;

public class g_2 extends f2.b_2 {
    public g_2(int kind, i2.f_2<?> supplier) {
        super(Observable.defer(() -> rx((f2.c) supplier.get())));
    }
}
