// Stands in for RxJava 3's LambdaObserver under an invented name (observers.ClickSubscriber)
package observers;

public class ClickSubscriber<T> extends m2.c<T> {
    public ClickSubscriber(i2.c<? super T> onNext, i2.c<? super Throwable> onError, i2.a onComplete) {
        super(onNext, onError, onComplete);
    }
}
