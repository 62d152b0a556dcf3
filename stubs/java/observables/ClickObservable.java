// Stands in for RxJava 3's Observable under an invented name; every one is an f2.b_2
package observables;

import observable.RxSource;

public interface ClickObservable<T> extends observable.ClickObservable<T>, StreamSource<T> {
    @SuppressWarnings("unchecked")
    static <T> ClickObservable<T> just(T value) {
        return f2.b_2.g(value);
    }

    static <T> ClickObservable<T> of(T value) {
        return just(value);
    }

    @Override
    <R> ClickObservable<R> flatMap(f2.FlatMapFn<? super T, ? extends RxSource<? extends R>> fn);

    @Override
    ClickObservable<T> observeOn(o2.e_2 scheduler);

    @Override
    ClickObservable<T> subscribeOn(o2.e_2 scheduler);

    @Override
    ClickObservable<T> i(o2.e_2 scheduler);
}
