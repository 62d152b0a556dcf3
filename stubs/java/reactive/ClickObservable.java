// Stands in for RxJava 3's Observable under an invented name; every one is an f2.b_2
package reactive;

import java.util.concurrent.TimeUnit;

public interface ClickObservable<T> extends ObservableSource<T> {
    @SuppressWarnings("unchecked")
    static <T> ClickObservable<T> just(T value) {
        return f2.b_2.g(value);
    }

    @SuppressWarnings("unchecked")
    static <T> ClickObservable<T> fromIterable(Iterable<? extends T> items) {
        return f2.b_2.e(items);
    }

    static operators.TimedObservable interval(long initialDelay, long period, TimeUnit unit) {
        return new operators.TimedObservable(initialDelay, period, unit);
    }

    void subscribe(f2.d<? super T> observer);

    void l(f2.d<? super T> observer);

    <R> ClickObservable<R> flatMap(f2.FlatMapFn<? super T, ? extends ObservableSource<? extends R>> fn);

    ClickObservable<T> observeOn(o2.e_2 scheduler);

    ClickObservable<T> subscribeOn(o2.e_2 scheduler);

    /** observeOn */
    ClickObservable<T> i(o2.e_2 scheduler);
}
