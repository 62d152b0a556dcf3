// Stands in for io.reactivex.rxjava3.core.Observable where YButton names it: an f2.b_2 with the typed operators YButton calls
package rxcompat;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Observable<T> extends f2.b_2 implements ObservableSource<T> {
    public Observable(io.reactivex.rxjava3.core.Observable<?> o) {
        super(o);
    }

    public static <T> Observable<T> empty() {
        return new Observable<>(io.reactivex.rxjava3.core.Observable.empty());
    }

    public static <T> Observable<T> just(T value) {
        return new Observable<>(io.reactivex.rxjava3.core.Observable.just(value));
    }

    @Override
    public <X> Observable flatMap(i2.d_2<? super X, ? extends f2.c> fn) {
        return new Observable<>(c(fn).o);
    }
}
