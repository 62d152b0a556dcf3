// Stands in for RxJava 3's ObservableDoOnEach (doOnNext and doOnError) under an invented name
package operators;

public class DebounceOperator<T> extends n2.m_2<T> {
    public DebounceOperator(f2.c source, i2.c<? super T> onNext, i2.c<? super Throwable> onError) {
        super(source, onNext, onError);
    }

    /** subscribe() */
    public m2.c<Object> start() {
        return j();
    }
}
