// Stands in for RxJava 3's Observable under an invented name, seen raw; every one is an f2.b_2
package streams;

public interface ClickObservable extends f2.c {
    static ClickObservable just(Object value) {
        return f2.b_2.g(value);
    }

    /** flatMap */
    <T> ClickObservable c(i2.d_2<? super T, ? extends f2.c> fn);

    /** subscribe */
    @SuppressWarnings("rawtypes")
    void l(f2.d observer);
}
