// Stands in for RxJava 3's Observable under an invented name; every one is an f2.b_2
package observable;

public interface ClickObservable<T> extends RxSource<T> {
    @SuppressWarnings("unchecked")
    static <T> ClickObservable<T> just(T value) {
        return f2.b_2.g(value);
    }

    void subscribe(f2.d<? super T> observer);

    void l(f2.d<? super T> observer);

    <R> ClickObservable<R> flatMap(f2.FlatMapFn<? super T, ? extends RxSource<? extends R>> fn);

    ClickObservable<T> observeOn(o2.e_2 scheduler);

    ClickObservable<T> subscribeOn(o2.e_2 scheduler);

    /** observeOn */
    ClickObservable<T> i(o2.e_2 scheduler);
}
