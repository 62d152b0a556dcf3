// Stands in for RxJava 3's ObservableDoOnEach.DoOnEachObserver under an invented name
package operators;

public class SideEffectObserver<T> extends n2.l_2<T> {
    public SideEffectObserver(f2.d<? super T> observer, i2.c<? super T> onNext, i2.c<? super Throwable> onError,
            i2.a onComplete, i2.a onAfterTerminate) {
        super(observer, onNext, onError, onComplete, onAfterTerminate);
    }
}
