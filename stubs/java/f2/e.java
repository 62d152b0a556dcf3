// Stands in for RxJava 3's Single as returned by toList(), which the code never names (free name f2.e)
package f2;

import io.reactivex.rxjava3.core.Single;

public class e {
    private final Single<?> single;

    e(Single<?> single) {
        this.single = single;
    }

    /** toObservable */
    public b_2 n() {
        return new b_2(single.toObservable());
    }
}
