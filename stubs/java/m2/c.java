// Stands in for RxJava 3's LambdaObserver (obfuscated m2.c): hands on to RxJava's LambdaObserver
package m2;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.internal.observers.LambdaObserver;

public class c<T> implements f2.d<T>, g2.b_2 {
    private final LambdaObserver<T> rx;

    public c(i2.c<? super T> onNext, i2.c<? super Throwable> onError, i2.a onComplete) {
        // Fixes onSubscribe to an empty consumer; RxJava's LambdaObserver takes that callback as a
        // fourth argument.
        rx = new LambdaObserver<>(onNext, onError, onComplete, Functions.emptyConsumer());
    }

    @Override
    public void onSubscribe(Disposable d) {
        rx.onSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        rx.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        rx.onError(error);
    }

    @Override
    public void onComplete() {
        rx.onComplete();
    }

    @Override
    public void dispose() {
        rx.dispose();
    }

    @Override
    public boolean isDisposed() {
        return rx.isDisposed();
    }
}
