// Stands in for RxJava 3's ObservableSource (obfuscated f2.c); every source is an f2.b_2 around an RxJava Observable
package f2;

import io.reactivex.rxjava3.core.Observable;

public interface c {

    /** The RxJava Observable behind a source. */
    static Observable<Object> rx(c source) {
        // Only an f2.b_2 works here and any other source throws ClassCastException, though RxJava
        // takes any ObservableSource.
        return ((b_2) source).o;
    }
}
